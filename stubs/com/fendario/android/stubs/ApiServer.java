// Stand-in for the city guide API server's HTTP side: the Thrift services at <base>/thrift and
// <base>/index/thrift (?package=...&service=CityGuideService, TBinaryProtocol, answered by
// CityGuideServiceStub through the generated Processor), the files the configuration names under
// /files/ (content DB, map DB) and the pictures under /photos/ (check-in uploads as sent; the
// others a plain one-colour image).
package com.fendario.android.stubs;

import com.fendario.android.lib.common.services.thrift.gen.CityGuideService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TIOStreamTransport;

public class ApiServer implements HttpHandler {

    private static final int IMAGE_WIDTH = 320;
    private static final int IMAGE_HEIGHT = 240;

    private final CityGuideServiceStub mService;
    private final TProcessor mProcessor;
    private final File mFilesDir;

    public ApiServer(CityGuideServiceStub pService, File pDataDir) {
        mService = pService;
        mProcessor = new CityGuideService.Processor<CityGuideService.Iface>(pService);
        mFilesDir = new File(pDataDir, "files");
    }

    @Override
    public void handle(HttpExchange pExchange) throws IOException {
        String path = pExchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);

        if (path.endsWith("/thrift") && pExchange.getRequestMethod().equals("POST")
                && "CityGuideService".equals(StubServers.readQuery(pExchange).get("service"))) {
            handleThrift(pExchange);
        } else if (path.equals("/files/" + name) && new File(mFilesDir, name).isFile()) {
            File file = new File(mFilesDir, name);
            pExchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            pExchange.sendResponseHeaders(200, file.length());
            OutputStream out = pExchange.getResponseBody();
            Files.copy(file.toPath(), out);
            out.close();
        } else if (path.equals("/photos/" + name) && mService.getUploadedPicture(name) != null) {
            StubServers.send(pExchange, 200, "image/jpeg", mService.getUploadedPicture(name));
        } else if (path.equals("/photos/" + name) && mService.isPhotoHeld(name)) {
            boolean png = name.endsWith(".png");
            StubServers.send(pExchange, 200, png ? "image/png" : "image/jpeg", image(name, png ? "png" : "jpg"));
        } else {
            StubServers.send(pExchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
        }
    }

    private void handleThrift(HttpExchange pExchange) throws IOException {
        InputStream in = pExchange.getRequestBody();
        byte[] request = in.readAllBytes();
        in.close();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        try {
            TBinaryProtocol protocol = new TBinaryProtocol(
                    new TIOStreamTransport(new ByteArrayInputStream(request), response));
            mProcessor.process(protocol, protocol);
        } catch (Exception e) {
            e.printStackTrace();
            StubServers.send(pExchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            return;
        }
        StubServers.send(pExchange, 200, "application/x-thrift", response.toByteArray());
    }

    /** A plain image in one colour that the name picks. */
    private static byte[] image(String pName, String pFormat) throws IOException {
        BufferedImage image = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((pName.hashCode() & 0xff) / 256f, 0.45f, 0.75f);
        for (int x = 0; x < IMAGE_WIDTH; x++) {
            for (int y = 0; y < IMAGE_HEIGHT; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, pFormat, out);
        return out.toByteArray();
    }
}
