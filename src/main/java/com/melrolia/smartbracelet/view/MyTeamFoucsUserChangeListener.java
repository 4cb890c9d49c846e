/*
 * Declares a single callback that receives a new focused-user name.
 */
package com.melrolia.smartbracelet.view;

public interface MyTeamFoucsUserChangeListener {
    public void onFoucsUserChange(String newFoucsUserName);
}
