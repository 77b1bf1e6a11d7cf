/*
 * Checks what the client puts on the wire. The first test runs a JDK HttpServer on a free loopback
 * port that records each Authorization header and answers 404 to paths ending in /schema and 200
 * otherwise. It then checks credential handling and both error codes. The second test needs a
 * running server on the local default port and checks that the function, source and vector flags
 * change the replies.
 */
package io.hyper_space.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import io.hyper_space.client.model.Document;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class HyperspaceClientRequestTest {

    @Test
    void credentialsAndFailedReplies() throws IOException, ApiException {
        List<String> authorizations = new ArrayList<>();
        // Port 0 lets the OS choose a free port, which is read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getFirst yields null when the header is absent, which the null assertions rely on.
            // Each call blocks until this handler answers, so the list order matches the call
            // order.
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = "{}".getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/schema") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();

        new HyperspaceClient(host, "user", "secret").collectionsInfo();
        new HyperspaceClient(host, null, null).collectionsInfo();
        // Only a username is given, so the header must be left out rather than built from a null
        // password.
        new HyperspaceClient(host, "user", null).collectionsInfo();
        assertEquals("Basic dXNlcjpzZWNyZXQ=", authorizations.get(0));
        assertEquals(null, authorizations.get(1));
        assertEquals(null, authorizations.get(2));

        HyperspaceClient client = new HyperspaceClient(host, null, null);
        // getSchema hits a path ending in /schema, so the server replies 404 and that status is
        // kept in the exception.
        assertEquals(404, assertThrows(ApiException.class, () -> client.getSchema("missing")).getCode());
        server.stop(0);
        // With the server stopped, the connection fails, and send reports that as code 0.
        assertEquals(0, assertThrows(ApiException.class, client::collectionsInfo).getCode());
    }

    @Test
    void scoreFunctionSourceAndVectorsReachTheServer() throws ApiException {
        HyperspaceClient client = new HyperspaceClient("http://localhost:4000",
                System.getenv("HYPERSPACE_USERNAME"), System.getenv("HYPERSPACE_PASSWORD"));
        String collection = "java_request_tests";
        client.createCollection(collection, JsonParser.parseString(
                "{\"configuration\": {\"age\": {\"type\": \"integer\"}, \"vector\": {\"type\": \"dense_vector\"}}}").getAsJsonObject());
        // triple scores a document as three times its age, so the one document with age 4 should
        // score 12.
        String function = "def triple(doc):\n    return doc[\"age\"] * 3\n";
        client.setFunction(collection, "triple", function);
        assertEquals(function, client.getFunction(collection, "triple"));
        client.addDocument(collection, new Document().id("7").putAdditionalProperty("age", 4)
                .putAdditionalProperty("vector", List.of(0.5, 1)));

        JsonObject query = JsonParser.parseString("{\"query\": {\"term\": {\"age\": 4}}}").getAsJsonObject();
        Gson gson = new Gson();
        JsonObject hit = gson.toJsonTree(client.dslSearch(collection, 10, query, "triple", true)).getAsJsonObject()
                .get("similarity").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(12, hit.get("score").getAsInt());
        assertEquals("7", hit.get("source").getAsJsonObject().get("id").getAsString());

        // vectors=true must return the vector field, and vectors=false must omit it.
        assertTrue(gson.toJsonTree(client.getDocument(collection, "7", true)).getAsJsonObject().has("vector"));
        assertFalse(gson.toJsonTree(client.getDocument(collection, "7", false)).getAsJsonObject().has("vector"));
        client.deleteCollection(collection);
    }
}
