/*
 * Lets the SDK serve its own URL schemes. java.net.URL asks createURLStreamHandler for a scheme's
 * handler, and the allocator registered for that scheme supplies it; a null answer leaves URL to
 * use its built-in handlers.
 */
package com.ge.predix.mobile.core;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Installed into java.net.URL once; serves the schemes registered here and leaves all others to
 * the JDK.
 */
@Singleton
class URLStreamProtocolHandlerFactory implements URLStreamHandlerFactory {

    /**
     * A concurrent map, because URL can look up handlers on any thread while schemes are being
     * registered.
     */
    private final Map<String, URLSchemeAllocator> allocators = new ConcurrentHashMap<String, URLSchemeAllocator>();

    @Inject
    URLStreamProtocolHandlerFactory() {
        // URL accepts one factory per JVM and throws an Error on a second call, so this class must
        // be constructed only once.
        URL.setURLStreamHandlerFactory(this);
    }

    boolean canHandleScheme(String scheme) {
        return allocators.containsKey(scheme);
    }

    void registerScheme(String scheme, URLSchemeAllocator allocator) {
        allocators.put(scheme, allocator);
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        URLSchemeAllocator allocator = allocators.get(protocol);
        return allocator == null ? null : allocator.createStreamHandler();
    }
}
