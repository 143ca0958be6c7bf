/*
 * Pairs an Integer image value with a name for one card item.
 */
package com.DrariRex.Model;

public class CardviewModel {
    public Integer img;
    public String name;

    public CardviewModel(Integer img, String name) {
        this.img = img;
        this.name = name;
    }
}
