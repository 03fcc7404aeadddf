package com.talnotro.kulhydrat;

import com.sun.net.httpserver.HttpServer;

import contentservice.ContentService;

import java.io.IOException;
import java.nio.file.Path;

/** Starts the content service's stand-in from stubs/ on the port that the app's URLs name. */
public final class LocalService {
    private LocalService() {}

    public static HttpServer start() throws IOException {
        return ContentService.start(8787, Path.of("stubs/service/data"), Path.of("src/main/res/values/strings.xml"));
    }
}
