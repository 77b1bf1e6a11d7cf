/*
 * Shows the client end to end against a live server. Each reply arrives as plain maps and lists,
 * so it is turned back into a Gson tree before hit fields are read. Any step that fails throws
 * ApiException out of main and ends the run before the later steps, including the deletion.
 */
package io.hyper_space.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.hyper_space.client.model.Document;

import java.util.List;

/**
 * A short example of the client, not a test: creates a collection, adds three documents, searches
 * them, gets one and deletes the collection. The host is the first argument (default
 * http://localhost:4000); credentials come from HYPERSPACE_USERNAME and HYPERSPACE_PASSWORD.
 */
public class Example {
    public static void main(String[] args) throws ApiException {
        String host = args.length > 0 ? args[0] : "http://localhost:4000";
        HyperspaceClient client = new HyperspaceClient(host,
                System.getenv("HYPERSPACE_USERNAME"), System.getenv("HYPERSPACE_PASSWORD"));
        String collectionName = "example";
        client.createCollection(collectionName, JsonParser.parseString(
                "{\"configuration\": {\"name\": {\"type\": \"keyword\"}, \"city\": {\"type\": \"keyword\"}}}").getAsJsonObject());
        client.addBatch(collectionName, List.of(
                new Document().id("1").putAdditionalProperty("name", "Ada").putAdditionalProperty("city", "London"),
                new Document().id("2").putAdditionalProperty("name", "Grace").putAdditionalProperty("city", "New York"),
                new Document().id("3").putAdditionalProperty("name", "Alan").putAdditionalProperty("city", "London")));

        JsonObject query = JsonParser.parseString("{\"query\": {\"term\": {\"city\": \"London\"}}}").getAsJsonObject();
        Gson gson = new Gson();
        // An empty function name leaves function_name blank. The Map reply is rebuilt as a
        // JsonObject so that the similarity array can be walked.
        JsonObject response = gson.toJsonTree(client.dslSearch(collectionName, 10, query, "", true)).getAsJsonObject();
        // Each hit carries document_id, score and source; with a term on London, documents 1 and 3
        // are the ones expected to match.
        for (JsonElement element : response.getAsJsonArray("similarity")) {
            JsonObject hit = element.getAsJsonObject();
            System.out.println("hit " + hit.get("document_id").getAsString() + ", score " + hit.get("score")
                    + ": " + hit.get("source"));
        }
        // false asks for the document without its vector fields.
        System.out.println("document 2: " + gson.toJson(client.getDocument(collectionName, "2", false)));
        client.deleteCollection(collectionName);
    }
}
