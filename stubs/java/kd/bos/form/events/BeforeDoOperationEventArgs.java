/*
 * Stand-in for the platform's kd.bos.form.events.BeforeDoOperationEventArgs: an operation is about to run;
 * the source is the operation (a Donothing for toolbar operations).
 */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }
}
