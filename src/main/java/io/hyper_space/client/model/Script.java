package io.hyper_space.client.model;

import java.util.Map;

/** A script that the server runs on documents: its language, its source and the params it reads. */
public class Script {
    /**
     * Sent by field name, so renaming a field changes the JSON key. Unset fields are omitted.
     */
    private String lang;
    private String source;
    private Map<String, Object> params;

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
