/*
 * Stand-in for the platform's kd.bos.entity.BizInfo: a node of the business-cloud tree - id, number and name of
 * a business cloud (AppTree hands clouds as BizInfo, apps as its subclass AppInfo).
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class BizInfo {
    private final String id;
    private final String number;
    private final LocaleString name;

    public BizInfo(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = new LocaleString(name);
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }
}
