/*
 * One place choice; toString returns Name, so spinners display the name.
 */
package com.obvevo.japandatingsite;

public class ProfilePlace {
    public String Code;
    public String Name;

    @Override
    public String toString() {
        return Name;
    }
}
