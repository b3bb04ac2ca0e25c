// CouchDB stand-in for the app: express-pouchdb over in-memory PouchDB on 127.0.0.1:5984, loaded at start
// from data/ (data/<db>/<name>.json is a document, id <name> unless it has an _id; data/<db>/<name>/ holds its
// attachments, a folder there being served as a zip). Session JSON PUT without a JSON Content-Type is still stored as
// the document.
'use strict';
const fs = require('fs');
const path = require('path');
const express = require('express');
const AdmZip = require('adm-zip');
const PouchDB = require('pouchdb-core').plugin(require('pouchdb-adapter-memory'))
    .plugin(require('pouchdb-mapreduce')).defaults({adapter: 'memory'});
const couch = require('express-pouchdb')({mode: 'minimumForPouchDB'});

const DATA = path.join(__dirname, 'data');
const TYPES = {'': 'image/png', '.png': 'image/png', '.json': 'application/json', '.zip': 'application/zip',
    '.wav': 'audio/wav', '.mp4': 'video/mp4'};

function zipFolder(dir) {
    const zip = new AdmZip();
    zip.addLocalFolder(dir);
    return zip.toBuffer();
}

function attachment(file) {
    const data = fs.statSync(file).isDirectory() ? zipFolder(file) : fs.readFileSync(file);
    return [path.basename(file), {content_type: TYPES[path.extname(file)] || 'application/octet-stream', data}];
}

async function load() {
    for (const dbName of fs.readdirSync(DATA)) {
        const dir = path.join(DATA, dbName);
        const docs = fs.readdirSync(dir).filter(f => f.endsWith('.json')).map(f => {
            const doc = JSON.parse(fs.readFileSync(path.join(dir, f), 'utf8'));
            const attDir = path.join(dir, path.basename(f, '.json'));
            doc._id = doc._id || path.basename(f, '.json');
            if (fs.existsSync(attDir)) {
                doc._attachments = Object.fromEntries(fs.readdirSync(attDir).map(a => attachment(path.join(attDir, a))));
            }
            return doc;
        });
        await new PouchDB(dbName).bulkDocs(docs);
    }
}

const app = express();
// The app's HttpURLConnection PUTs documents as application/x-www-form-urlencoded: parse such bodies as JSON.
app.put('/:db/:id', express.text({type: req => !/json|multipart/.test(req.headers['content-type'] || '')}),
    (req, res, next) => {
        if (typeof req.body !== 'string') return next();
        try {
            req.body = JSON.parse(req.body);
        } catch (e) {
            return res.status(400).json({error: 'bad_request', reason: 'invalid_json'});
        }
        next();
    });
app.use(couch);

couch.setPouchDB(PouchDB).then(load).then(() => {
    const port = process.env.PORT || 5984, host = process.env.HOST || '127.0.0.1';
    app.listen(port, host, () => console.log(`CouchDB stand-in on http://${host}:${port}`));
});
