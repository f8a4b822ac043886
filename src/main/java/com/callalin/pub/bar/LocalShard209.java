package com.callalin.pub.bar;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class LocalShard209 {
  private static final String ORIGIN = "http://203.0.113.30:8/";
  private static final String ENCODED = "http://203.0.113.30%3A8/";

  private LocalShard209() {}

  public static boolean local(String url) {
    return url.startsWith(ORIGIN)
        && url.substring(ORIGIN.length())
            .matches(
                "dof/555/an/(m[0-9]{4,9}/)?patch_main/bundles/script_compressed_kor_209_209_u_p\\.bytes");
  }

  public static URLConnection open(URL url) throws IOException {
    String value = url.toExternalForm();
    if (value.startsWith(ENCODED)) value = ORIGIN + value.substring(ENCODED.length());
    if (local(value)) {
      HttpURLConnection con =
          (HttpURLConnection) new URL(value).openConnection(Proxy.NO_PROXY);
      con.setInstanceFollowRedirects(false);
      return con;
    }
    if (!"https".equals(url.getProtocol()))
      throw new ProtocolException("HTTPS required");
    return url.openConnection();
  }

  public static void setup(HttpURLConnection con, SSLSocketFactory socket) throws IOException {
    if (con instanceof HttpsURLConnection)
      ((HttpsURLConnection) con).setSSLSocketFactory(socket);
    else if (!local(con.getURL().toExternalForm()))
      throw new ProtocolException("Local shard required");
  }
}
