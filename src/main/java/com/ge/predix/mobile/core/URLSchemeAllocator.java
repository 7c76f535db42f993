/*
 * Makes a new stream handler for one scheme registered with URLStreamProtocolHandlerFactory.
 */
package com.ge.predix.mobile.core;

import java.net.URLStreamHandler;

interface URLSchemeAllocator {

    URLStreamHandler createStreamHandler();
}
