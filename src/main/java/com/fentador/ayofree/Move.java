/*
 * A plain mutable record of a house index and two stack counts, with no behavior of its own.
 */
package com.fentador.ayofree;

public class Move {
    public int house;
    public int stackdiff;
    public int stacktot;

}
