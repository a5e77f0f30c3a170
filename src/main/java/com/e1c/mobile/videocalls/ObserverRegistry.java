package com.e1c.mobile.videocalls;

/**
 * Registry of MediaEventListener observers for connection and resolution events.
 */
interface ObserverRegistry
{
	void addObserver(MediaEventListener observer);

	void removeObserver(MediaEventListener observer);

	void setObserver(MediaEventListener observer);
}
