/*
 * Holds one document as an id plus ordered extra fields and converts it to and from a single flat
 * JSON object through a Gson adapter attached to the class. Writing puts id first and then each
 * extra field in insertion order; reading sends the id member to the id field and every other
 * member into the map.
 */
package io.hyper_space.client.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.ToNumberPolicy;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/** A document: its id and any other fields, written as one flat JSON object, id first. */
@JsonAdapter(Document.Adapter.class)
public class Document {
    /**
     * Has its own Gson with the same number policy as the client, so fromJson keeps numbers as
     * they were written.
     */
    private static final Gson gson = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
            .create();

    private String id;
    /**
     * LinkedHashMap keeps put order in the JSON; putting an existing key replaces its value but
     * keeps its original position.
     */
    private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

    public Document id(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Document putAdditionalProperty(String key, Object value) {
        additionalProperties.put(key, value);
        return this;
    }

    public Object getAdditionalProperty(String key) {
        return additionalProperties.get(key);
    }

    public String toJson() {
        return gson.toJson(this);
    }

    /** Numbers come back as LazilyParsedNumber, as written in the JSON. */
    public static Document fromJson(String json) {
        return gson.fromJson(json, Document.class);
    }

    static class Adapter implements JsonSerializer<Document>, JsonDeserializer<Document> {
        @Override
        public JsonElement serialize(Document document, Type type, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            // An extra field named id, added below, would replace this value in place.
            json.addProperty("id", document.id);
            document.additionalProperties.forEach((key, value) -> json.add(key, context.serialize(value)));
            return json;
        }

        @Override
        public Document deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            Document document = new Document();
            for (Map.Entry<String, JsonElement> field : json.getAsJsonObject().entrySet()) {
                if (field.getKey().equals("id")) {
                    // Read as a string, so a numeric id 7 becomes "7".
                    document.id = field.getValue().getAsString();
                } else {
                    // Values are read back through Gson as Object, giving maps, lists, strings and
                    // lazily parsed numbers.
                    document.additionalProperties.put(field.getKey(), context.deserialize(field.getValue(), Object.class));
                }
            }
            return document;
        }
    }
}
