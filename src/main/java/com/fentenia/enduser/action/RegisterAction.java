/*
 * Action for the registration page that returns SUCCESS without any processing.
 */
package com.fentenia.enduser.action;

public class RegisterAction extends BaseAction {

    @Override
    public String execute() {
        return SUCCESS;
    }

}
