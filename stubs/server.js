// Stand-in for the real search server, which can't be had here: a small in-memory server with the
// routes HyperspaceClient calls, for the tests and the example. Node 20, no packages.
// Start: node stubs/server.js (port 4000; PORT overrides). When HYPERSPACE_USERNAME and
// HYPERSPACE_PASSWORD are set, every request must carry them as HTTP Basic.
const http = require('http');
const vm = require('vm');
const { execFileSync } = require('child_process');

const port = process.env.PORT || 4000;
const { HYPERSPACE_USERNAME: username, HYPERSPACE_PASSWORD: password } = process.env;
const authorization = username && password
  ? 'Basic ' + Buffer.from(`${username}:${password}`).toString('base64') : null;
const collections = new Map();

// Runs source's function `name` in python3 on the document's fields; its result is the score.
const PYTHON = 'import json, sys\nscope = {}\nexec(sys.argv[1], scope)\n'
  + 'print(json.dumps(scope[sys.argv[2]](json.load(sys.stdin))))';

class HttpError extends Error {
  constructor(status, message) {
    super(message);
    this.status = status;
  }
}

function matches(query, doc) {
  if (!query) return true;
  if (query.bool) return (query.bool.must || []).every((q) => matches(q, doc));
  if (query.term) {
    const [field, value] = Object.entries(query.term)[0];
    return doc[field] === (value !== null && typeof value === 'object' ? value.value : value);
  }
  throw new HttpError(400, `unsupported query ${JSON.stringify(query)}`);
}

function runScript(script, doc) {
  if (script.lang !== 'js') throw new HttpError(400, `unsupported script lang ${script.lang}`);
  vm.runInNewContext(script.source, { ctx: { _source: doc }, params: script.params || {} });
}

function score(collection, functionName, doc) {
  if (!functionName) return 1;
  const source = collection.functions.get(functionName);
  if (source === undefined) throw new HttpError(404, `function ${functionName} not found`);
  return JSON.parse(execFileSync('python3', ['-c', PYTHON, source, functionName], { input: JSON.stringify(doc) }));
}

function handle(method, parts, params, body) {
  const [, name, , key] = parts;
  const route = [method, ...parts.map((part, i) => (i === 1 || i === 3 ? '*' : part))].join(' ');
  if (route === 'GET collections') {
    const info = {};
    for (const [n, c] of collections) info[n] = { size: c.documents.size };
    return { collections: info };
  }
  if (route === 'PUT collections *') {
    collections.set(name, { schema: JSON.parse(body), documents: new Map(), functions: new Map() });
    return {};
  }
  const collection = collections.get(name);
  if (!collection) throw new HttpError(404, `collection ${name} not found`);
  const { documents, functions } = collection;
  const stored = documents.get(key);
  switch (route) {
    case 'GET collections * schema':
      return collection.schema;
    case 'POST collections * clear':
      documents.clear();
      return {};
    case 'DELETE collections *':
      collections.delete(name);
      return {};
    case 'PUT collections * functions *':
      functions.set(key, body);
      return {};
    case 'GET collections * functions *':
      if (!functions.has(key)) throw new HttpError(404, `function ${key} not found`);
      return functions.get(key);
    case 'DELETE collections * functions *':
      functions.delete(key);
      return {};
    case 'POST collections * documents': {
      const doc = JSON.parse(body);
      documents.set(String(doc.id), doc);
      return {};
    }
    case 'POST collections * batch':
      for (const doc of JSON.parse(body)) documents.set(String(doc.id), doc);
      return {};
    case 'GET collections * documents *': {
      if (!stored) throw new HttpError(404, `document ${key} not found`);
      if (params.get('vectors') !== 'false') return stored;
      const fields = collection.schema.configuration || {};
      return Object.fromEntries(Object.entries(stored).filter(([field]) => fields[field]?.type !== 'dense_vector'));
    }
    case 'DELETE collections * documents *':
      documents.delete(key);
      return {};
    case 'PUT collections * documents *': {
      const doc = JSON.parse(body);
      if (!stored) {
        if (params.get('doc_as_upsert') !== 'true') throw new HttpError(404, `document ${key} not found`);
        documents.set(key, doc);
      } else if (params.get('partial_update') !== 'true') {
        documents.set(key, doc);
      } else if (doc.script) {
        runScript(doc.script, stored);
      } else {
        Object.assign(stored, doc);
      }
      return {};
    }
    case 'POST collections * update_by_query': {
      const { script, query } = JSON.parse(body);
      for (const doc of documents.values()) if (matches(query.query, doc)) runScript(script, doc);
      return {};
    }
    case 'POST collections * dsl_search': {
      const { query } = JSON.parse(body);
      const functionName = params.get('function_name');
      const hits = [];
      for (const [id, doc] of documents) {
        if (!matches(query, doc)) continue;
        const hit = { document_id: id, score: score(collection, functionName, doc) };
        if (params.get('source') === 'true') hit.source = doc;
        hits.push(hit);
      }
      hits.sort((a, b) => b.score - a.score);
      return { similarity: hits.slice(0, Number(params.get('size') ?? 10)) };
    }
    default:
      throw new HttpError(404, `no route ${method} ${parts.join('/')}`);
  }
}

http.createServer((req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    let status = 200;
    let reply;
    try {
      if (authorization && req.headers.authorization !== authorization) throw new HttpError(401, 'unauthorized');
      const url = new URL(req.url, 'http://localhost');
      reply = handle(req.method, url.pathname.split('/').filter(Boolean), url.searchParams, body);
    } catch (e) {
      status = e instanceof HttpError ? e.status : 500;
      reply = { error: e.message };
    }
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(reply));
  });
}).listen(port, () => console.log(`stand-in search server on http://localhost:${port}`));
