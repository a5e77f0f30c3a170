package com.e1c.mobile.videocalls;

/**
 * Registry of MediaEventListener observers; requestRefresh() sends one observer the current size and tiles again.
 */
interface ObserverRegistry
{
	void addObserver(MediaEventListener observer);

	void removeObserver(MediaEventListener observer);

	void requestRefresh(MediaEventListener observer);
}
