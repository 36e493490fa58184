/*
 * Plain mutable pair of a lullaby slot number and a key name, and toString gives, for example,
 * Lullaby(2,someKey). Nothing is validated, and both fields can be changed after construction
 * through the setters.
 */
package com.cyroren.withbaby.rtmp;

public class Lullaby
{

    private int kLullaby_slot;
    private String kLullaby_keyName;

    public Lullaby(int slot, String keyName)
    {

	kLullaby_keyName = keyName;
	kLullaby_slot = slot;

    }

    public int getkLullaby_slot()
    {

	return kLullaby_slot;
    }

    public void setkLullaby_slot(int kLullaby_slot)
    {
	this.kLullaby_slot = kLullaby_slot;
    }

    public String getkLullaby_keyName()
    {
	return kLullaby_keyName;
    }

    public void setkLullaby_keyName(String kLullaby_keyName)
    {
	this.kLullaby_keyName = kLullaby_keyName;
    }

    @Override
    public String toString()
    {
	return "Lullaby(" + kLullaby_slot + "," + kLullaby_keyName + ")";
    }

}
