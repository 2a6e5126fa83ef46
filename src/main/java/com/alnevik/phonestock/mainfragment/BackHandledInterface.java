package com.alnevik.phonestock.mainfragment;

/**
 * Lets the host remember which BackHandlerFragment is selected.
 */
public interface BackHandledInterface{

	/**
	 * Each call passes the fragment that now counts as selected.
	 */
	public abstract void setSelectedFragment(BackHandlerFragment selectedFragment);

}
