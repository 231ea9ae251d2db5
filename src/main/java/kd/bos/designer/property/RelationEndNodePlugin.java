/*
 * A form plugin that adds nothing to AbstractFormPlugin and keeps its inherited behaviour.
 */
package kd.bos.designer.property;

import kd.bos.form.plugin.AbstractFormPlugin;

public class RelationEndNodePlugin extends AbstractFormPlugin {
}
