#!/usr/bin/env python3
"""Vespa stand-in for the customer-dedupe service: this is NOT Vespa.

A small in-memory replacement, written from the service's own calls, so that the
service can run and be tested where no Vespa can. It answers on localhost:
  - the document API /document/v1/{type}/{type}/docid/{id}: POST (put), PUT (assign/add),
    GET and DELETE;
  - the search API /search/ for the plain YQL the service sends (contains, numeric
    comparisons, order by, limit) and for the match-queue grouping queries, with
    continuation paging;
  - the dedupe search chain (a request with searchChain and payload): scores the payload
    against the live golden profiles and sorts them into exact, partial and other matches
    by the rules in src/main/resources/individual_rules.csv.
Documents live in memory only. Start: python3 stubs/vespa_standin.py [port] (default 19071).
"""
import csv
import difflib
import json
import os
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

RESOURCES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
NAME_THRESHOLD = 0.8
LIST_FIELDS = ['pan', 'aadhar', 'passport', 'voterId', 'drivingLicense', 'emails', 'contactNumbers', 'bankDetails']
SCALAR_FIELDS = ['dob', 'gender']
NAME_FIELDS = ['fullName', 'fatherFullName', 'fullAddresses']
# the columns 0-7 of individual_rules.csv, as profile fields
RULE_FIELDS = ['pan', 'aadhar', 'passport', 'voterId', 'dob', 'emails', 'contactNumbers', 'fullName']

documents = {}  # document type -> {document id: fields}
lock = threading.Lock()


def golden_profile_type():
    with open(os.path.join(RESOURCES, 'application.properties'), encoding='utf-8') as f:
        for line in f:
            key, _, value = line.partition('=')
            if key.strip() == 'document.golden_profiles':
                return value.strip()
    raise SystemExit('document.golden_profiles is not set in application.properties')


def load_rules():
    with open(os.path.join(RESOURCES, 'individual_rules.csv'), encoding='utf-8') as f:
        rows = list(csv.reader(f))
    return [row for row in rows[1:] if len(row) >= 10]


GOLDEN = golden_profile_type()
RULES = load_rules()


def document_id(doc_type, doc_id):
    return 'id:%s:%s::%s' % (doc_type, doc_type, doc_id)


def hit(doc_type, doc_id, fields):
    full = dict(fields, sddocname=doc_type, documentid=document_id(doc_type, doc_id))
    return {'id': document_id(doc_type, doc_id), 'relevance': 1.0, 'source': doc_type, 'fields': full}


# ---------- YQL ----------

TOKEN = re.compile(r"'(?:[^'\\]|\\.)*'|\d+(?:\.\d+)?|[A-Za-z_]\w*|<=|>=|[<>=]")


def literal(token):
    return re.sub(r'\\(.)', r'\1', token[1:-1])


def split_outside_quotes(text, sep):
    quoted = False
    i = 0
    while i < len(text):
        c = text[i]
        if c == '\\' and quoted:
            i += 2
            continue
        if c == "'":
            quoted = not quoted
        elif c == sep and not quoted:
            return text[:i], text[i + 1:]
        i += 1
    return text, ''


def parse_yql(yql):
    main, grouping = split_outside_quotes(yql.strip(), '|')
    m = re.match(r'\s*select\s+\*\s+from\s+sources\s+(\S+)\s+where\s+(.*)$', main, re.S | re.I)
    if not m:
        raise ValueError('Could not parse YQL: ' + yql)
    query = {'source': m.group(1), 'conditions': [], 'order': None, 'limit': None, 'grouping': None}
    tokens = TOKEN.findall(m.group(2))
    i = 0
    while i < len(tokens):
        t = tokens[i]
        if t.lower() == 'and':
            i += 1
        elif t.lower() == 'order':
            query['order'] = (tokens[i + 2], len(tokens) > i + 3 and tokens[i + 3].lower() == 'desc')
            i += 4 if len(tokens) > i + 3 and tokens[i + 3].lower() in ('asc', 'desc') else 3
        elif t.lower() == 'limit':
            query['limit'] = int(tokens[i + 1])
            i += 2
        elif i + 2 < len(tokens) and tokens[i + 2].startswith("'"):
            query['conditions'].append((t, tokens[i + 1].lower(), literal(tokens[i + 2])))
            i += 3
        else:
            raise ValueError('Could not parse YQL condition near: ' + ' '.join(tokens[i:i + 3]))
    if grouping.strip():
        cont = re.search(r"'continuations'\s*:\s*\[(.*?)\]", grouping, re.S)
        group_max = re.search(r'max\((\d+)\)', grouping)
        group_by = re.search(r'group\((\w+)\)', grouping)
        query['grouping'] = {
            'continuations': [literal(t) for t in TOKEN.findall(cont.group(1)) if t.startswith("'")] if cont else [],
            'max': int(group_max.group(1)) if group_max else 10,
            'by': group_by.group(1) if group_by else 'requestId',
        }
    return query


def holds(doc_type, fields, condition):
    name, op, value = condition
    actual = doc_type if name == 'sddocname' else fields.get(name)
    if actual is None:
        return False
    if op == 'contains':
        values = actual if isinstance(actual, list) else [actual]
        return any(str(v).lower() == value.lower() for v in values)
    try:
        left, right = float(actual), float(value)
    except (TypeError, ValueError):
        return False
    return {'>': left > right, '>=': left >= right, '<': left < right, '<=': left <= right, '=': left == right}[op]


def search(query):
    with lock:
        types = documents.keys() if query['source'] == '*' else [query['source']]
        found = [(t, i, dict(f)) for t in list(types) for i, f in documents.get(t, {}).items()
                 if all(holds(t, f, c) for c in query['conditions'])]
    if query['order']:
        field, desc = query['order']
        found.sort(key=lambda h: float(h[2].get(field) or 0), reverse=desc)
    root = {'id': 'toplevel', 'relevance': 1.0, 'fields': {'totalCount': len(found)}}
    if query['grouping']:
        if found:
            root['children'] = [grouped(found, query['grouping'])]
        return {'root': root}
    if query['limit'] is not None:
        found = found[:query['limit']]
    if found:
        root['children'] = [hit(t, i, f) for t, i, f in found]
    return {'root': root}


def grouped(found, grouping):
    groups = {}
    for t, i, f in found:
        groups.setdefault(str(f.get(grouping['by'])), []).append((t, i, f))

    def average_created(item):
        times = [float(f.get('createdAt') or 0) for _, _, f in item[1]]
        return sum(times) / len(times)

    ordered = sorted(groups.items(), key=average_created)
    offset = 0
    for token in grouping['continuations']:
        if re.fullmatch(r'N\d+', token):
            offset = int(token[1:])
    size = grouping['max']
    group_list = {'id': 'grouplist:' + grouping['by'], 'relevance': 1.0, 'label': grouping['by'], 'children': [
        {'id': 'group:string:' + value, 'relevance': 1.0, 'value': value, 'children': [
            {'id': 'hitlist:hits', 'relevance': 1.0, 'label': 'hits',
             'children': [hit(t, i, f) for t, i, f in hits]}]}
        for value, hits in ordered[offset:offset + size]]}
    continuation = {}
    if offset + size < len(ordered):
        continuation['next'] = 'N%d' % (offset + size)
    if offset > 0:
        continuation['prev'] = 'N%d' % max(0, offset - size)
    if continuation:
        group_list['continuation'] = continuation
    return {'id': 'group:root:0', 'relevance': 1.0, 'continuation': {'this': 'ROOT'}, 'children': [group_list]}


# ---------- dedupe search chain ----------

def present(value):
    return value not in (None, '', [])


def normal(value):
    if isinstance(value, dict):
        return json.dumps(value, sort_keys=True).upper()
    return str(value).strip().upper()


def as_list(value):
    return value if isinstance(value, list) else [value]


def field_score(field, mine, theirs):
    if field in NAME_FIELDS:
        return round(max(difflib.SequenceMatcher(None, normal(a), normal(b)).ratio()
                         for a in as_list(mine) for b in as_list(theirs)), 4)
    return 1 if {normal(a) for a in as_list(mine)} & {normal(b) for b in as_list(theirs)} else 0


def matched(field, score):
    return score >= NAME_THRESHOLD if field in NAME_FIELDS else score == 1


def first_rule(stats):
    for row in RULES:
        ok = True
        for field, code in zip(RULE_FIELDS, row[:8]):
            code = code.strip()
            if code == '0':
                continue
            if field not in stats:
                ok = False
            elif code == '1':
                ok = stats[field] == 1
            elif code == '3':
                ok = matched(field, stats[field])
            elif code == '2':
                ok = not matched(field, stats[field])
            if not ok:
                break
        if ok:
            return int(row[8]), row[9].strip().upper()
    return None, None


def dedupe(payload):
    profile = payload.get('fields', {})
    with lock:
        candidates = [(i, dict(f)) for i, f in documents.get(GOLDEN, {}).items()
                      if f.get('newCuid') in (None, 'None')]
    exact, partial, other = [], [], []
    for doc_id, candidate in candidates:
        stats = {field: field_score(field, profile[field], candidate[field])
                 for field in LIST_FIELDS + SCALAR_FIELDS + NAME_FIELDS
                 if present(profile.get(field)) and present(candidate.get(field))}
        if not any(matched(field, score) for field, score in stats.items()):
            continue
        rule, category = first_rule(stats)
        match_stats = dict(stats, matchScore=round(sum(stats.values()) / len(stats), 4))
        if rule is not None:
            match_stats['matchRule'] = rule
        match = {'profile': hit(GOLDEN, doc_id, candidate)['fields'], 'matchStats': match_stats}
        {'EXACT': exact, 'PARTIAL': partial}.get(category, other).append(match)
    for matches in (exact, partial, other):
        matches.sort(key=lambda m: (-m['matchStats']['matchScore'], float(m['profile'].get('createdAt') or 0)))
    data = {'exactMatchCount': len(exact), 'exactMatches': exact,
            'partialMatchCount': len(partial), 'partialMatches': partial,
            'otherMatchCount': len(other), 'otherMatches': other}
    return {'root': {'id': 'toplevel', 'relevance': 1.0, 'fields': {'totalCount': 1},
                     'children': [{'id': 'dedupe', 'relevance': 1.0, 'fields': {'data': data}}]}}


# ---------- HTTP ----------

def query_parameters(raw):
    # a value built by new URI(...) may hold a raw '&' (in a YQL literal), so only known keys start a parameter
    parameters = {}
    for part in re.split(r'&(?=(?:yql|payload|ranking|searchChain)=)', raw):
        key, _, value = part.partition('=')
        parameters[key] = unquote(value)
    return parameters


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def answer(self, code, body):
        data = json.dumps(body).encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def request_json(self):
        length = int(self.headers.get('Content-Length') or 0)
        return json.loads(self.rfile.read(length) or b'{}')

    def document(self):
        m = re.match(r'^/document/v1/([^/]+)/([^/]+)/docid/(.+)$', urlsplit(self.path).path)
        if not m:
            return None
        return m.group(2), unquote(m.group(3))

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.rstrip('/') == '/search':
            parameters = query_parameters(url.query)
            try:
                if 'searchChain' in parameters and 'payload' in parameters:
                    return self.answer(200, dedupe(json.loads(parameters['payload'])))
                return self.answer(200, search(parse_yql(parameters.get('yql', ''))))
            except (ValueError, KeyError, IndexError) as e:
                return self.answer(400, {'root': {'id': 'toplevel', 'relevance': 1.0, 'fields': {'totalCount': 0},
                                                  'errors': [{'code': 3, 'summary': 'Illegal query', 'message': str(e)}]}})
        target = self.document()
        if not target:
            return self.answer(404, {'message': 'No such path: ' + url.path})
        doc_type, doc_id = target
        with lock:
            fields = documents.get(doc_type, {}).get(doc_id)
        if fields is None:
            return self.answer(404, {'pathId': url.path, 'id': document_id(doc_type, doc_id), 'message': 'Document not found'})
        self.answer(200, {'pathId': url.path, 'id': document_id(doc_type, doc_id), 'fields': fields})

    def do_POST(self):
        target = self.document()
        if not target:
            return self.answer(404, {'message': 'No such path: ' + self.path})
        doc_type, doc_id = target
        body = self.request_json()
        with lock:
            documents.setdefault(doc_type, {})[doc_id] = dict(body.get('fields', {}))
        self.answer(200, {'pathId': urlsplit(self.path).path, 'id': document_id(doc_type, doc_id)})

    def do_PUT(self):
        target = self.document()
        if not target:
            return self.answer(404, {'message': 'No such path: ' + self.path})
        doc_type, doc_id = target
        body = self.request_json()
        with lock:
            fields = documents.get(doc_type, {}).get(doc_id)
            if fields is not None:
                for name, update in body.get('fields', {}).items():
                    if 'assign' in update:
                        fields[name] = update['assign']
                    if 'add' in update:
                        fields[name] = as_list(fields.get(name, [])) + as_list(update['add'])
        if fields is None:
            return self.answer(404, {'pathId': urlsplit(self.path).path, 'id': document_id(doc_type, doc_id),
                                     'message': 'Document not found'})
        self.answer(200, {'pathId': urlsplit(self.path).path, 'id': document_id(doc_type, doc_id)})

    def do_DELETE(self):
        target = self.document()
        if not target:
            return self.answer(404, {'message': 'No such path: ' + self.path})
        doc_type, doc_id = target
        with lock:
            documents.get(doc_type, {}).pop(doc_id, None)
        self.answer(200, {'pathId': urlsplit(self.path).path, 'id': document_id(doc_type, doc_id)})


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 19071
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('Vespa stand-in listening on http://localhost:%d' % port, flush=True)
    server.serve_forever()
