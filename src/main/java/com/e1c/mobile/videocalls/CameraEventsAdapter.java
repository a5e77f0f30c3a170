package com.e1c.mobile.videocalls;

import org.webrtc.CameraVideoCapturer;

/**
 * Адаптер обработчика событий камеры, игнорирующий все события.
 */
class CameraEventsAdapter implements CameraVideoCapturer.CameraEventsHandler
{
    /**
     * Вызывается при сбое камеры.
     *
     * @param s Сообщение.
     */
    @Override
    public void onCameraError(String s)
    {
    }

    /**
     * Вызывается при отключении камеры.
     */
    @Override
    public void onCameraDisconnected()
    {
    }

    /**
     * Вызывается при зависании камеры.
     *
     * @param s Сообщение.
     */
    @Override
    public void onCameraFreezed(String s)
    {
    }

    /**
     * Вызывается при открытии камеры.
     *
     * @param s Сообщение.
     */
    @Override
    public void onCameraOpening(String s)
    {
    }

    /**
     * Вызывается при получении первого кадра.
     */
    @Override
    public void onFirstFrameAvailable()
    {
    }

    /**
     * Вызывается при закрытии камеры.
     */
    @Override
    public void onCameraClosed()
    {
    }
}
