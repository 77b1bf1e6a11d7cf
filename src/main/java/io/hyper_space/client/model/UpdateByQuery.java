package io.hyper_space.client.model;

import com.google.gson.JsonObject;

/** Runs a script on every document that a query matches; the query is a search body, as dslSearch sends. */
public class UpdateByQuery {
    private Script script;
    /**
     * Written as a nested JSON object under the key "query"; the field names are the keys sent.
     */
    private JsonObject query;

    public void setScript(Script script) {
        this.script = script;
    }

    public void setQuery(JsonObject query) {
        this.query = query;
    }
}
