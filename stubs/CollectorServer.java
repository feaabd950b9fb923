// Stand-in for the meter collection server, which can't be had here: start it as
// java stubs/CollectorServer.java PORT OUTDIR
// It listens on 127.0.0.1:PORT and stores each file that FileSender POSTs as OUTDIR/<meter_id>.<file>.
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CollectorServer
{
    // serve until stopped
    public static void main(String[] args) throws IOException
    {
        final File out_dir = new File(args[1]);
        out_dir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new HttpHandler()
        {
            // store the body; 400 when meter_id or file is missing
            public void handle(HttpExchange exchange) throws IOException
            {
                String meter_id = null;
                String file = null;
                String query = exchange.getRequestURI().getRawQuery();
                String[] pairs = query == null ? new String[0] : query.split("&");
                for (int i = 0; i < pairs.length; ++i)
                {
                    String[] pair = pairs[i].split("=", 2);
                    String value = pair.length < 2 ? "" : URLDecoder.decode(pair[1], "UTF-8");
                    if (pair[0].equals("meter_id") && value.length() > 0)
                    {
                        meter_id = value;
                    }
                    else if (pair[0].equals("file") && value.length() > 0)
                    {
                        file = value;
                    }
                }
                int code = 400;
                if (meter_id != null && file != null)
                {
                    File dest = new File(out_dir, meter_id + "." + file);
                    Files.copy(exchange.getRequestBody(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("stored " + dest);
                    code = 200;
                }
                exchange.sendResponseHeaders(code, -1);
                exchange.close();
            }
        });
        server.start();
        System.out.println("collector stand-in on 127.0.0.1:" + args[0] + ", storing into " + out_dir);
    }
}
