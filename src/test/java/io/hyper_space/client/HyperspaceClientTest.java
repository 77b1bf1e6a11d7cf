/*
 * Integration tests that drive a HyperspaceClient against a server at localhost:4000 through one
 * collection's whole lifecycle. The tests must run in @Order sequence because each relies on state
 * left by earlier ones. The collection is created from a schema file and a score function is
 * stored. Documents are then added, searched, updated and deleted, and finally the collection is
 * cleared and dropped. Client calls return plain Objects, which each test turns into Gson JSON
 * trees to read keys such as "collections", "similarity" and "document_id".
 */
package io.hyper_space.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LazilyParsedNumber;

import io.hyper_space.client.model.Document;
import io.hyper_space.client.model.Script;
import io.hyper_space.client.model.UpdateByQuery;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.opensearch.client.opensearch.core.SearchRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class HyperspaceClientTest {
    /**
     * Shared by every test; assigned once in initAll before any test runs.
     */
    private static HyperspaceClient client;
    /**
     * Created by createCollectionTest, used by every later test and removed by
     * deleteCollectionTest.
     */
    private static final String collectionName = "java_tests";
    /**
     * Stored in testSetFunctionTest, read in testGetFunctionTest and deleted in
     * deleteFunctionTest.
     */
    private static final String scoreFunction = "my_score_function_test";

    /**
     * Runs once for the class, so all tests share one client and one login.
     */
    @BeforeAll
    static void initAll() {
        String host = "http://localhost:4000";
        // System.getenv returns null when a variable is unset, and that value is passed to the
        // client unchanged.
        String username = System.getenv("HYPERSPACE_USERNAME");
        String password = System.getenv("HYPERSPACE_PASSWORD");
        client = new HyperspaceClient(host, username, password);
    }

    @Test
    @Order(1)
    void collectionsInfoTest() throws ApiException {
        // The response is an untyped Object; converting it to a JSON tree lets the test check for
        // the top-level "collections" key.
        Object info = client.collectionsInfo();
        JsonObject infoJson = new Gson().toJsonTree(info).getAsJsonObject();
        assertTrue(infoJson.has("collections"));
    }

    @Test
    @Order(2)
    void createCollectionTest() throws ApiException, IOException, InterruptedException {
        // The schema path is relative, so tests must run with the project root as the working
        // directory; the cast fails if the file's top level is not a JSON object.
        JsonObject schema = (JsonObject) JsonParser.parseString(new String(Files.readAllBytes(Paths.get("src/test/resources/test_schema.json")), StandardCharsets.UTF_8));
        client.createCollection(collectionName, schema);
        // Waits one second after the create call before reading collection info.
        Thread.sleep(1000);

        Object info = client.collectionsInfo();
        // "collections" is an object keyed by collection name, so has(collectionName) tells
        // whether the new collection is listed.
        JsonObject collections = new Gson().toJsonTree(info).getAsJsonObject().get("collections").getAsJsonObject();
        assertTrue(collections.has(collectionName));
    }

    @Test
    @Order(3)
    void getSchemaTest() throws ApiException, IOException {
        Object schema = client.getSchema(collectionName);
        JsonObject file_schema = (JsonObject) JsonParser.parseString(new String(Files.readAllBytes(Paths.get("src/test/resources/test_schema.json")), StandardCharsets.UTF_8));
        // JsonObject equality compares members recursively, so the server must return a schema
        // with the same keys and values as the file.
        assertEquals(new Gson().toJsonTree(schema).getAsJsonObject(), file_schema);
    }

    @Test
    @Order(4)
    void testSetFunctionTest() throws ApiException, IOException {
        String function = new String(Files.readAllBytes(Paths.get("src/test/resources/test_score_function.py")), StandardCharsets.UTF_8);
        // The score function source is read as raw text and sent unchanged under scoreFunction.
        client.setFunction(collectionName, scoreFunction, function);
    }

    @Test
    @Order(5)
    void testGetFunctionTest() throws ApiException {
        // Passes as long as the call throws no ApiException; the returned value is not checked.
        client.getFunction(collectionName, scoreFunction);
    }

    @Test
    @Order(6)
    void addGetDocumentTest() throws ApiException, InterruptedException {
        Document doc = new Document();
        // Document "0" is removed again in deleteDocumentTest.
        doc.setId("0");
        doc.putAdditionalProperty("name", "Bob");
        doc.putAdditionalProperty("age", 100);
        client.addDocument(collectionName, doc);

        Gson gson = new Gson();
        Object object = client.getDocument(collectionName, "0", false);
        JsonObject docJson = gson.toJsonTree(object).getAsJsonObject();
        // Both sides are compared as strings, and JsonObject keeps insertion order, so the server
        // must return keys in the same order as doc.toJson writes them.
        assertEquals(JsonParser.parseString(doc.toJson()).getAsJsonObject().toString(), docJson.toString());
    }

    @Test
    @Order(7)
    void dslSearchTest() throws ApiException {
        Gson gson = new Gson();

        // Builds a bool query whose single must clause is a term match of "name" to "Bob", the
        // document added in the previous test.
        SearchRequest query = new SearchRequest.Builder()
                .query(q ->
                        q.bool(m ->
                                m.must(q1 ->
                                        q1.term(t ->
                                                t.field("name").value(v ->
                                                        v.stringValue("Bob")
                                                )
                                        ))))
                .build();

        Object dslSearchResponse = client.dslSearch(collectionName, 10, query, "", false);
        JsonObject searchResponseJson = gson.toJsonTree(dslSearchResponse).getAsJsonObject();
        // Search hits come back in the "similarity" array, each with a "document_id".
        JsonArray candidates = searchResponseJson.get("similarity").getAsJsonArray();
        // Passes if at least one hit has document_id "0".
        assertTrue(candidates.asList().stream().anyMatch(c ->
                c.getAsJsonObject().get("document_id").getAsString().equals("0")));
    }

    @Test
    @Order(8)
    void deleteDocumentTest() throws ApiException {
        client.deleteDocument(collectionName, "0");
        // Once the document is deleted, getDocument must throw ApiException for id "0".
        assertThrows(ApiException.class, () -> client.getDocument(collectionName, "0", false));

        Gson gson = new Gson();
        // The same term query as dslSearchTest, written as raw JSON, so dslSearch is also
        // exercised with a JsonObject query.
        String queryJson = "{  \"query\": {    \"bool\": {      \"must\": [        {          \"term\":{            \"name\":\"Bob\"           }        }      ]    }  }}";
        JsonObject query = JsonParser.parseString(queryJson).getAsJsonObject();
        Object dslSearchResponse = client.dslSearch(collectionName, 10, query, "", false);
        JsonObject searchResponseJson = gson.toJsonTree(dslSearchResponse).getAsJsonObject();
        JsonArray candidates = searchResponseJson.get("similarity").getAsJsonArray();
        // noneMatch also holds when "similarity" is empty, so this only checks that "0" is not
        // among the hits.
        assertTrue(candidates.asList().stream().noneMatch(c ->
                c.getAsJsonObject().get("document_id").getAsString().equals("0")));
    }

    @Test
    @Order(9)
    void addBatchTest() throws ApiException, IOException {
        // Ids "1" to "3" all have department "IT"; later tests update id "1", and
        // updateByQueryTest selects by that department.
        List<Document> docs = new ArrayList<>();

        Document doc1 = new Document();
        doc1.id("1");
        doc1.putAdditionalProperty("name", "Bob");
        doc1.putAdditionalProperty("age", 100);
        doc1.putAdditionalProperty("department", "IT");

        Document doc2 = new Document();
        doc2.id("2");
        doc2.putAdditionalProperty("name", "John");
        doc2.putAdditionalProperty("age", 101);
        doc2.putAdditionalProperty("department", "IT");

        Document doc3 = new Document();
        doc3.id("3");
        doc3.putAdditionalProperty("name", "Michael");
        doc3.putAdditionalProperty("age", 102);
        doc3.putAdditionalProperty("department", "IT");

        docs.add(doc1);
        docs.add(doc2);
        docs.add(doc3);

        client.addBatch(collectionName, docs);

        Gson gson = new Gson();
        // Index i maps to docs.get(i - 1); for example, i = 2 fetches id "2" and compares it with
        // doc2 (John, 101, IT).
        for (int i = 1; i <= 3; i++){
            Object object = client.getDocument(collectionName, String.valueOf(i), false);
            // The response goes through Document.fromJson, so both sides below are written by
            // Document.toJson before their strings are compared.
            Document returnedDoc = Document.fromJson(gson.toJson(object));
            String expected = JsonParser.parseString(docs.get(i - 1).toJson()).getAsJsonObject().toString();
            String actual = JsonParser.parseString(returnedDoc.toJson()).getAsJsonObject().toString();
            assertEquals(expected, actual);
        }
    }

    @Test
    @Order(11)
    void deleteFunctionTest() throws ApiException {
        client.deleteFunction(collectionName, scoreFunction);
        // Once the function is deleted, fetching it is expected to raise ApiException.
        assertThrows(ApiException.class, () -> client.getFunction(collectionName, scoreFunction));
    }

    @Test
    @Order(12)
    void updateDocumentTest() throws ApiException, IOException {
        Document doc = new Document();
        // Targets id "1" from addBatchTest, which was stored with name, age and department.
        doc.setId("1");
        doc.putAdditionalProperty("name", "Mike");
        doc.putAdditionalProperty("age", 105);
        // The exact comparison at the end means that, with both flags false, the stored document
        // must match this one, so department "IT" from addBatchTest must no longer be present.
        client.updateDocument(collectionName, doc, false, false);

        Gson gson = new Gson();
        String queryJson = "{  \"query\": {    \"bool\": {      \"must\": [        {          \"term\":{            \"name\":\"Mike\"           }        }      ]    }  }}";
        JsonObject query = JsonParser.parseString(queryJson).getAsJsonObject();

        Object dslSearchResponse = client.dslSearch(collectionName, 10, query, "", false);
        JsonObject searchResponseJson = gson.toJsonTree(dslSearchResponse).getAsJsonObject();
        JsonArray candidates = searchResponseJson.get("similarity").getAsJsonArray();
        // Passes only if a hit for name "Mike" is document "1".
        assertTrue(candidates.asList().stream().anyMatch(c ->
                c.getAsJsonObject().get("document_id").getAsString().equals("1")));

        Object object = client.getDocument(collectionName, "1", false);
        Document returnedDoc = Document.fromJson(gson.toJson(object));

        String expected = JsonParser.parseString(doc.toJson()).getAsJsonObject().toString();
        String actual = JsonParser.parseString(returnedDoc.toJson()).getAsJsonObject().toString();
        assertEquals(expected, actual);
    }

    @Test
    @Order(13)
    void partialUpdateDocumentTest() throws ApiException, IOException {
        Document doc = new Document();
        doc.setId("1");
        doc.putAdditionalProperty("name", "Robert");
        doc.putAdditionalProperty("department", "IT");
        // The assertions below show that with the first flag true the sent fields are merged: name
        // and department change while age 105 from updateDocumentTest remains.
        client.updateDocument(collectionName, doc, true, false);

        Gson gson = new Gson();
        String queryJson = "{  \"query\": {    \"bool\": {      \"must\": [        {          \"term\":{            \"name\":\"Robert\"           }        }      ]    }  }}";
        JsonObject query = JsonParser.parseString(queryJson).getAsJsonObject();

        Object dslSearchResponse = client.dslSearch(collectionName, 10, query, "", false);
        JsonObject searchResponseJson = gson.toJsonTree(dslSearchResponse).getAsJsonObject();
        JsonArray candidates = searchResponseJson.get("similarity").getAsJsonArray();
        assertTrue(candidates.asList().stream().anyMatch(c ->
                c.getAsJsonObject().get("document_id").getAsString().equals("1")));

        Object object = client.getDocument(collectionName, "1", false);
        Document returnedDoc = Document.fromJson(gson.toJson(object));
        assertEquals(doc.getId(), returnedDoc.getId());
        assertEquals(returnedDoc.getAdditionalProperty("name"), "Robert");
        assertEquals(returnedDoc.getAdditionalProperty("department"), "IT");
        // Age was not sent in this update, so 105 must survive from the previous test; the cast
        // requires Gson to have parsed it as LazilyParsedNumber.
        LazilyParsedNumber age = (LazilyParsedNumber) returnedDoc.getAdditionalProperty("age");
        assertEquals(age.intValue(), 105);
    }

    @Test
    @Order(14)
    void partialUpdateDocAsUpsertDocumentTest() throws ApiException, IOException {
        Document doc = new Document();
        // No earlier test creates id "5", yet it must exist afterwards, with the second flag true
        // on the update call.
        doc.id("5");
        doc.putAdditionalProperty("name", "William");
        doc.putAdditionalProperty("age", 106);
        doc.putAdditionalProperty("department", "IT");
        client.updateDocument(collectionName, doc, false, true);

        Gson gson = new Gson();
        String queryJson = "{  \"query\": {    \"bool\": {      \"must\": [        {          \"term\":{            \"name\":\"William\"           }        }      ]    }  }}";
        JsonObject query = JsonParser.parseString(queryJson).getAsJsonObject();

        Object dslSearchResponse = client.dslSearch(collectionName, 10, query, "", false);
        JsonObject searchResponseJson = gson.toJsonTree(dslSearchResponse).getAsJsonObject();
        JsonArray candidates = searchResponseJson.get("similarity").getAsJsonArray();
        assertTrue(candidates.asList().stream().anyMatch(c ->
                c.getAsJsonObject().get("document_id").getAsString().equals("5")));

        Object object = client.getDocument(collectionName, "5", false);
        Document returnedDoc = Document.fromJson(gson.toJson(object));

        // The exact comparison requires the upserted document to hold exactly the three fields
        // sent.
        String expected = JsonParser.parseString(doc.toJson()).getAsJsonObject().toString();
        String actual = JsonParser.parseString(returnedDoc.toJson()).getAsJsonObject().toString();
        assertEquals(expected, actual);
    }

    @Test
    @Order(15)
    void conditionalUpdateDocumentTest() throws ApiException, IOException {
        // The script is built as a JsonObject with "lang" and "source" and is sent as the
        // document's "script" property.
        JsonObject script = new JsonObject();
        script.add("lang", new JsonPrimitive("js"));
        script.add("source", new JsonPrimitive("ctx._source.name = 'James';"));

        Document doc = new Document();
        doc.setId("5");
        doc.putAdditionalProperty("script", script);

        // Sent with the first flag true, as in the partial update; the test then expects the
        // script to have set document "5"'s name.
        client.updateDocument(collectionName, doc, true, false);

        Gson gson = new Gson();
        String queryJson = "{  \"query\": {    \"bool\": {      \"must\": [        {          \"term\":{            \"name\":\"James\"           }        }      ]    }  }}";
        JsonObject query = JsonParser.parseString(queryJson).getAsJsonObject();

        Object dslSearchResponse = client.dslSearch(collectionName, 10, query, "", false);
        JsonObject searchResponseJson = gson.toJsonTree(dslSearchResponse).getAsJsonObject();
        JsonArray candidates = searchResponseJson.get("similarity").getAsJsonArray();
        assertTrue(candidates.asList().stream().anyMatch(c ->
                c.getAsJsonObject().get("document_id").getAsString().equals("5")));

        Object object = client.getDocument(collectionName, "5", false);
        Document returnedDoc = Document.fromJson(gson.toJson(object));
        // The script assigned 'James' to ctx._source.name, so the stored name must now be "James".
        assertEquals("James", returnedDoc.getAdditionalProperty("name"));
    }

    @Test
    @Order(16)
    void updateByQueryTest() throws ApiException {
        Script script = new Script();
        script.setLang("js");
        String newLine = System.lineSeparator();
        // Two statements joined by the platform line separator; the second reads
        // params.department, which is supplied below.
        String source = "ctx._source.name = \"TestName\";" + newLine + "ctx._source.department = params.department";
        script.setSource(source);
        Map<String, Object> params = new HashMap<>();
        params.put("department", "Marketing");
        script.setParams(params);

        // Term query on department "IT", selecting the batch documents and document "5" as they
        // stand after the earlier updates.
        String queryJson = "{  \"query\": {    \"bool\": {      \"must\": [        {          \"term\":{            \"department\":\"IT\"           }        }      ]    }  }}";
        JsonObject query = JsonParser.parseString(queryJson).getAsJsonObject();
        UpdateByQuery updateByQuery = new UpdateByQuery();
        updateByQuery.setScript(script);
        updateByQuery.setQuery(query);
        // The same query object selects the documents here and is reused in the search below.
        client.updateByQuery(collectionName, updateByQuery);

        Gson gson = new Gson();
        // The search reuses the department "IT" query after the update has run.
        Object dslSearchResponse = client.dslSearch(collectionName, 10, query, "", false);
        JsonObject searchResponseJson = gson.toJsonTree(dslSearchResponse).getAsJsonObject();
        JsonArray candidates = searchResponseJson.get("similarity").getAsJsonArray();
        // Each hit's full document is fetched by its id and must now have department "Marketing";
        // with no hits, the loop asserts nothing.
        for(JsonElement doc : candidates) {
            Object object = client.getDocument(collectionName, doc.getAsJsonObject().get("document_id").getAsString(), false);
            JsonObject docJson = gson.toJsonTree(object).getAsJsonObject();
            // Deserializes with gson.fromJson straight from the JSON tree rather than through
            // Document.fromJson.
            Document returnedDoc = gson.fromJson(docJson, Document.class);
            assertEquals(returnedDoc.getAdditionalProperty("department"), "Marketing");
        }
    }

    @Test
    @Order(17)
    void clearCollectionTest() throws ApiException {
        // Clearing removes the documents but keeps the collection listed in collectionsInfo.
        client.clearCollection(collectionName);

        Object info = client.collectionsInfo();
        JsonObject collections = new Gson().toJsonTree(info).getAsJsonObject().get("collections").getAsJsonObject();
        // The collection's entry must still exist and report a "size" of 0; get(collectionName)
        // would be null if the collection were gone.
        assertEquals(collections.get(collectionName).getAsJsonObject().get("size").getAsInt(), 0);
    }

    @Test
    @Order(18)
    void deleteCollectionTest() throws ApiException {
        client.deleteCollection(collectionName);

        Object info = client.collectionsInfo();
        JsonObject collections = new Gson().toJsonTree(info).getAsJsonObject().get("collections").getAsJsonObject();
        // After deletion the name must no longer be a key of "collections".
        assertFalse(collections.has(collectionName));
    }
}
