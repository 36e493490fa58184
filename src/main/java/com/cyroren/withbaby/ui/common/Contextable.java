package com.cyroren.withbaby.ui.common;

/**
 * @TODO : should be called 'HasContext'
 *
 */
public interface Contextable {

	/**
	 * Same signatures as the Context methods, so a Context subclass can implement this interface.
	 */
	public CharSequence getText(int id);
	public Object getSystemService(String name);
}
