/*
 * Configures the Jersey application under the rest path, scans package servicos for resources and
 * enables multipart request handling.
 */
package backend;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

@ApplicationPath("rest")
public class MyApplication extends ResourceConfig{

    public MyApplication() {
        packages("servicos");
        register(MultiPartFeature.class);
    }

}
