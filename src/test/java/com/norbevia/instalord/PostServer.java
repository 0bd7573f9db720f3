package com.norbevia.instalord;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Serves post pages on 127.0.0.1 as the app reads them: /instagram/p/photo, /instagram/p/short (a
 * one-word description), /instagram/p/video and /instagram/p/slow (a video whose second half waits
 * for release, as does /slow.png's), with their image and video.
 * Also plays Android's part for the tests: running started services and the main looper.
 */
class PostServer {
    /**
     * Each byte is (i * 7) mod 256, so the content changes along the file and a truncated or
     * shifted copy does not match.
     */
    final byte[] video = new byte[40000];
    /**
     * One countDown frees every handler waiting on it. Later /slow. requests then pass straight
     * through.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final HttpServer server;

    PostServer() throws IOException {
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) (i * 7);
        }
        // Port 0 makes the system pick a free port; url() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Dispatches by suffix: any .png gets the generated image, any .mp4 gets the video
            // (both /video.mp4 and /slow.mp4), and everything else gets a post page.
            byte[] body = path.endsWith(".png") ? png() : path.endsWith(".mp4") ? video : page(path).getBytes("UTF-8");
            // The full length is declared up front, so a client reading /slow. sees the transfer
            // as incomplete until release.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            if (path.startsWith("/slow.")) {
                out.write(body, 0, body.length / 2);
                // Flushed so the client gets the first half before this thread blocks.
                out.flush();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    return;
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } else {
                out.write(body);
            }
            out.close();
        });
        // A thread per exchange keeps one handler blocked on the latch from stalling every other
        // request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // Released first, since stop(0) does not wait for handlers still blocked on the latch.
        release.countDown();
        server.stop(0);
    }

    private String page(String path) {
        // Only pages ending in "video" or "slow" carry og:video:secure_url.
        String video = path.endsWith("video") ? url("/video.mp4") : path.endsWith("slow") ? url("/slow.mp4") : null;
        return "<html><head><meta property=\"og:image\" content=\"" + url("/photo.png") + "\">"
                + "<meta property=\"og:description\" content=\"" + (path.endsWith("short") ? "@tester" : "12 likes, 3 comments - @tester on Instagram") + "\">"
                + (video == null ? "" : "<meta property=\"og:video:secure_url\" content=\"" + video + "\">")
                + "</head><body></body></html>";
    }

    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                image.setRGB(x, y, x < 30 ? 0xC13584 : 0x3366CC);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** Idles the main looper until the condition holds, for up to 20 seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Sleeps 20 ms between rounds so background threads can progress. Each round runs what
        // they posted to the main looper before the check.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    /**
     * FileProvider keeps each authority's roots in a static cache, while every Robolectric test
     * gets a new external storage folder: forget the roots of an earlier test.
     */
    static void forgetFileProviderRoots() throws Exception {
        // Reaches a private static field by name, so a support library without "sCache" fails here
        // with NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Starts the last recorded start of the service as Android would. */
    static <T extends Service> T runService(Class<T> serviceClass) {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // Searches backwards, so the latest start of that class wins.
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).getComponent().getClassName().equals(serviceClass.getName())) {
                ServiceController<T> controller = Robolectric.buildService(serviceClass, started.get(i));
                return controller.create().startCommand(0, 1).get();
            }
        }
        throw new AssertionError(serviceClass + " was not started");
    }
}
