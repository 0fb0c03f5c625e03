// Stand-in for the registration server behind Config.URL_REG_TOKEN: takes the app's POST of
// deviceToken=..&not=..&lk=.., answers 401 without a Basic Authorization header (it checks no
// password), 400 without a token, else records and prints the registration and answers 200.
package de.weldaro.ku1fg.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegistrationServer implements HttpHandler {

    /** Each registration as its parameters: deviceToken, not (the interval) and lk (warn cells). */
    public final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Map<String, String> registration = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                registration.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            String token = registration.get("deviceToken");
            if (!exchange.getRequestMethod().equals("POST")) {
                MapServer.send(exchange, 405, "POST only");
            } else if (auth == null || !auth.startsWith("Basic ")) {
                MapServer.send(exchange, 401, "authorization required");
            } else if (token == null || token.isEmpty() || token.equals("null")) {
                MapServer.send(exchange, 400, "no device token");
            } else {
                registrations.add(registration);
                System.out.println("Registrierung: Token " + token + ", Intervall " + registration.get("not")
                        + ", Warnzellen " + registration.get("lk"));
                MapServer.send(exchange, 200, "OK");
            }
        } finally {
            exchange.close();
        }
    }
}
