package com.cyroren.withbaby.ui.common.component;

/**
 * Interface for views that display timers.
 * 
 */
public interface TimerView
{
	/**
	 * Invalidates the view. Usually might need to update Views linked to a timer
	 */
	public void invalidateTimers();
}
