/*
 * Stand-in for the support library's mediarouter-v7 MediaRouter, which no registry serves: only the
 * route description that the Cast consumers receive.
 */
package android.support.v7.media;

public final class MediaRouter {

    private MediaRouter() {
    }

    public static class RouteInfo {

        private final String name;

        public RouteInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
