/*
 * A callback that receives one notification object per call.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.platform.NotificationBase;

public interface NotificationHandler {

    void listen(NotificationBase notification);
}
