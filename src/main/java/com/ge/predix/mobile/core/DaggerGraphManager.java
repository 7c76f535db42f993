package com.ge.predix.mobile.core;

import dagger.Module;
import dagger.ObjectGraph;

/**
 * Fills @Inject fields from one application graph, so its singletons are shared by all managers.
 */
class DaggerGraphManager {

    private static ObjectGraph applicationGraph;

    void injectWithApplicationGraph(Object target) {
        applicationGraph().inject(target);
    }

    private static synchronized ObjectGraph applicationGraph() {
        if (applicationGraph == null) {
            applicationGraph = ObjectGraph.create(new ApplicationModule());
        }
        return applicationGraph;
    }

    @Module(injects = AuthenticationManager.class)
    static class ApplicationModule {
    }
}
