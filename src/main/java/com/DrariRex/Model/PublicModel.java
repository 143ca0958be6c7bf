/*
 * Simple Id and Name pair, with a constructor that sets both.
 */
package com.DrariRex.Model;

public class PublicModel {
    public Integer Id;
    public String Name;

    public PublicModel(Integer id, String name) {
        Id = id;
        Name = name;
    }
}
