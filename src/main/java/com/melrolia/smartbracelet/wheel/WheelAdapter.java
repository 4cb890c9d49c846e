/*
 * Supplies wheel items as strings, with an item count and a maximum length.
 */
package com.melrolia.smartbracelet.wheel;

@Deprecated
public interface WheelAdapter {
    String getItem(int index);

    int getItemsCount();

    int getMaximumLength();
}
