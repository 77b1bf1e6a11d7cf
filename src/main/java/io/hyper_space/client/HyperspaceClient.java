/*
 * Turns each server operation into one blocking HTTP call: the public methods build a method, a
 * path under host and an optional body, then pass them to send. send attaches the Basic header
 * fixed at construction. It throws ApiException carrying the status for any non-2xx reply, and
 * with code 0 for an I/O failure or interrupt; otherwise it parses the reply into maps, lists,
 * strings and numbers. Bodies are Document's own JSON, JSON written by the shared Gson, the text
 * of a JsonObject, or raw strings.
 */
package io.hyper_space.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;

import io.hyper_space.client.model.Document;
import io.hyper_space.client.model.UpdateByQuery;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.opensearch.client.opensearch.core.SearchRequest;

/**
 * Client of the search server: each call is one HTTP request and returns the reply's JSON as plain
 * Java objects (maps, lists, strings, and numbers kept as written).
 */
public class HyperspaceClient {
    /**
     * LAZILY_PARSED_NUMBER keeps each number in a reply as its written digits, so an age of 4
     * comes back as 4 rather than the 4.0 a default Gson gives for an Object target. The same
     * instance also writes the batch and update bodies.
     */
    private static final Gson gson = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
            .create();

    private final HttpClient http = HttpClient.newHttpClient();
    private final String host;
    private final String authorization;

    /** Username and password are sent as HTTP Basic when both are given; when null, none is sent. */
    public HyperspaceClient(String host, String username, String password) {
        this.host = host;
        // Encodes "username:password" as UTF-8 and then Base64; if either part is null, no header
        // is sent at all rather than one built with a missing half.
        this.authorization = username != null && password != null
                ? "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8))
                : null;
    }

    public Object collectionsInfo() throws ApiException {
        return send("GET", "/collections", null);
    }

    public Object createCollection(String collectionName, JsonObject schema) throws ApiException {
        return send("PUT", "/collections/" + collectionName, schema.toString());
    }

    public Object getSchema(String collectionName) throws ApiException {
        return send("GET", "/collections/" + collectionName + "/schema", null);
    }

    public Object clearCollection(String collectionName) throws ApiException {
        return send("POST", "/collections/" + collectionName + "/clear", null);
    }

    public Object deleteCollection(String collectionName) throws ApiException {
        return send("DELETE", "/collections/" + collectionName, null);
    }

    public Object setFunction(String collectionName, String functionName, String function) throws ApiException {
        return send("PUT", "/collections/" + collectionName + "/functions/" + functionName, function);
    }

    public Object getFunction(String collectionName, String functionName) throws ApiException {
        return send("GET", "/collections/" + collectionName + "/functions/" + functionName, null);
    }

    public Object deleteFunction(String collectionName, String functionName) throws ApiException {
        return send("DELETE", "/collections/" + collectionName + "/functions/" + functionName, null);
    }

    public Object addDocument(String collectionName, Document document) throws ApiException {
        return send("POST", "/collections/" + collectionName + "/documents", document.toJson());
    }

    public Object addBatch(String collectionName, List<Document> documents) throws ApiException {
        // Each element goes through Document's adapter, so the body is a JSON array of flat
        // document objects; an empty list sends [].
        return send("POST", "/collections/" + collectionName + "/batch", gson.toJson(documents));
    }

    public Object getDocument(String collectionName, String documentId, boolean vectors) throws ApiException {
        // The flag is sent as the text true or false; the request test checks that false leaves
        // the vector field out of the reply.
        return send("GET", "/collections/" + collectionName + "/documents/" + documentId + "?vectors=" + vectors, null);
    }

    public Object deleteDocument(String collectionName, String documentId) throws ApiException {
        return send("DELETE", "/collections/" + collectionName + "/documents/" + documentId, null);
    }

    public Object updateDocument(String collectionName, Document document, boolean partialUpdate, boolean docAsUpsert)
            throws ApiException {
        // The path id is read from the document itself, so it has to be set before this call; both
        // flags go into the query string as true or false.
        return send("PUT", "/collections/" + collectionName + "/documents/" + document.getId()
                + "?partial_update=" + partialUpdate + "&doc_as_upsert=" + docAsUpsert, document.toJson());
    }

    public Object updateByQuery(String collectionName, UpdateByQuery updateByQuery) throws ApiException {
        // Gson writes the script and query fields by reflection, and fields left unset are dropped
        // from the body.
        return send("POST", "/collections/" + collectionName + "/update_by_query", gson.toJson(updateByQuery));
    }

    public Object dslSearch(String collectionName, int size, SearchRequest query, String functionName, boolean source)
            throws ApiException {
        // The two overloads differ only in how the query becomes text: the OpenSearch request
        // writes its own JSON, while the JsonObject uses its toString.
        return search(collectionName, size, query.toJsonString(), functionName, source);
    }

    public Object dslSearch(String collectionName, int size, JsonObject query, String functionName, boolean source)
            throws ApiException {
        return search(collectionName, size, query.toString(), functionName, source);
    }

    private Object search(String collectionName, int size, String query, String functionName, boolean source)
            throws ApiException {
        // The function name is inserted as given, so an empty name sends a blank function_name;
        // the query text becomes the POST body.
        return send("POST", "/collections/" + collectionName + "/dsl_search?size=" + size
                + "&function_name=" + functionName + "&source=" + source, query);
    }

    private Object send(String method, String path, String body) throws ApiException {
        // URI.create parses host and path joined as plain text, so host must include scheme and
        // port; a null body becomes an empty body, as for GET and DELETE.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host + path)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        try {
            HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
            int status = response.statusCode();
            // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 404 gives 4
            // and 301 gives 3, and both of those throw.
            if (status / 100 != 2) {
                throw new ApiException(status, "HTTP " + status + ": " + response.body());
            }
            // Gson picks the type from the JSON: objects become maps and arrays become lists.
            return gson.fromJson(response.body(), Object.class);
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }
}
