/*
 * Runs each job of the service end to end over HTTP. settings picks two free ports, starts the
 * Python search process on one, and waits until it accepts connections. Only then do the service
 * port and searcher URL become Spring properties, so the context starts against that process. Each
 * test builds bodies with json, sends them with call, and unwraps answers with ok or reads their
 * status with code. Records come from random PAN, name and date values, because every test writes
 * to the same process for the whole class run. Matches between tests are therefore unlikely rather
 * than excluded.
 */
package ai.elvebex.dedupe.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.elvebex.dedupe.core.engine.create.CreateAPI;
import ai.elvebex.dedupe.utility.properties.InitializeVariables;
import ai.elvebex.dedupe.wrapper.ruleinfo.RuleInformation;
import ai.elvebex.dedupe.wrapper.ruleinfo.request.RequestClass;
import ai.elvebex.dedupe.wrapper.ruleinfo.response.ResponseClass;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/*
 * Every job through the HTTP API, with the service on a free port and the Vespa stand-in
 * (stubs/vespa_standin.py) started on another.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class ServiceJobsTest {

    /**
     * Unseeded, so generated identifiers differ from run to run and from test to test.
     */
    static final Random random = new Random();
    /**
     * One client is shared by every request the tests send.
     */
    static final HttpClient client = HttpClient.newHttpClient();
    /**
     * Set in settings before the context starts, and read by call to build each URL.
     */
    static int servicePort;
    /**
     * Kept so stopStandIn can end the process after the last test.
     */
    static Process standIn;

    /**
     * Injected by Spring and handed to CreateAPI.decisionFunction, so the test that calls the
     * engine directly uses the same settings as the running service.
     */
    @Autowired
    InitializeVariables vespaVariable;

    /**
     * Spring evaluates this while building the application context. The process must therefore be
     * up and the ports known before any bean reads these properties.
     */
    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws Exception {
        // freePort closes its socket before returning, so the port is very likely free but not
        // reserved.
        servicePort = freePort();
        int standInPort = freePort();
        // The relative paths resolve against the working directory, so the test needs python3 on
        // the path and must run from the project root. Standard error is merged into the log file
        // in target.
        standIn = new ProcessBuilder("python3", "stubs/vespa_standin.py", String.valueOf(standInPort))
                .redirectErrorStream(true).redirectOutput(new File("target/vespa-standin.log")).start();
        // Polls until a connection succeeds, which shows the process is listening. Failures at i =
        // 0 to 100 each sleep 100 ms, and the 102nd failure rethrows, so the wait is about 10
        // seconds.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("localhost", standInPort)) {
                break;
            } catch (Exception e) {
                if (i > 100) throw e;
                Thread.sleep(100);
            }
        }
        // The suppliers are read when the properties are resolved, after both port values have
        // been assigned.
        registry.add("server.port", () -> servicePort);
        registry.add("dedupe.searcher.url", () -> "http://localhost:" + standInPort);
    }

    @AfterAll
    static void stopStandIn() {
        // Sends the process a termination request and does not wait for it to exit.
        standIn.destroy();
    }

    // ---------- rule information ----------

    @Test
    void ruleInfoAnswersOneRuleOrAllRulesAndRefusesNoRule() throws Exception {
        // The rule job answers under "body", not "data", so the raw response is read without ok.
        // Rule 5 is expected to be PARTIAL, with dob exact, name partial and pan required not to
        // match.
        JsonObject rule = call("POST", "/ruleinfo", json("matchRule", 5)).getAsJsonArray("body").get(0).getAsJsonObject();
        assertEquals("PARTIAL", rule.get("category").getAsString());
        assertEquals("EM", rule.getAsJsonObject("matchParams").get("dob").getAsString());
        assertEquals("PM", rule.getAsJsonObject("matchParams").get("name").getAsString());
        assertEquals("NM", rule.getAsJsonObject("mismatchParams").get("pan").getAsString());

        // Subtracts one for the CSV header line, so every data row must come back as one rule.
        int rules = Files.readAllLines(Path.of("src/main/resources/individual_rules.csv")).size() - 1;
        assertEquals(rules, call("POST", "/ruleinfo", json("showAllRules", true)).getAsJsonArray("body").size());
        // A body with neither matchRule nor showAllRules is refused with 400.
        assertEquals(400, code(call("POST", "/ruleinfo", "{}")));
        // Only the message is checked for an unknown rule, not the code.
        assertEquals("Rule number doesnot exist.", call("POST", "/ruleinfo", json("matchRule", 999)).get("responseMessage").getAsString());
    }

    @Test
    void ruleInfoReadsItsRulesFromAFolderWhosePathHasASpace() throws Exception {
        // The folder name holds a space, so the class and rules file are found through a URL that
        // needs that space encoded.
        Path folder = Path.of("target", "rules folder");
        // Turns the class name into its class file path under the folder, using slashes for
        // package dots.
        String classFile = RuleInformation.class.getName().replace('.', '/') + ".class";
        Files.createDirectories(folder.resolve(classFile).getParent());
        // Copies the compiled class out of target/classes, so the build must have compiled the
        // main classes first.
        Files.copy(Path.of("target/classes", classFile), folder.resolve(classFile), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(Path.of("target/classes/individual_rules.csv"), folder.resolve("individual_rules.csv"), StandardCopyOption.REPLACE_EXISTING);
        // loads RuleInformation and its rules from that folder, everything else as the tests do
        try (URLClassLoader loader = new URLClassLoader(new URL[] {folder.toUri().toURL()}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every other class goes to the parent loader, so RequestClass and ResponseClass
                // are the same Class objects the test uses. Without that the cast and the
                // getMethod lookup below would fail.
                if (!name.equals(RuleInformation.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // Reuses a class this loader already defined, because defining the same name twice
                // in one loader throws.
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }

            @Override
            public URL getResource(String name) {
                // findResource searches only the copied folder. The rules file there is found
                // before the one on the normal classpath.
                URL url = findResource(name);
                return url != null ? url : super.getResource(name);
            }
        }) {
            // Reflection is needed because this copy of the class is distinct from the imported
            // one and cannot be referenced by type.
            Object rules = loader.loadClass(RuleInformation.class.getName()).getDeclaredConstructor().newInstance();
            ResponseClass answer = (ResponseClass) rules.getClass().getMethod("myHandler", RequestClass.class)
                    .invoke(rules, new RequestClass(5, false));
            // The response message is the failure text, so a rules file that could not be read
            // shows its reason in the report.
            assertEquals(200, answer.getResponseCode(), answer.getResponseMessage());
            assertEquals("PARTIAL", answer.getBody().get(0).getCategory());
        }
    }

    // ---------- core: create, update, search, read ----------

    @Test
    void createStoresNewMergesExactAndQueuesPartial() throws Exception {
        String pan = pan(), name = name(), dob = dob();
        // A fresh PAN and name match nothing, so the answer is NEW. The address with "#" and a
        // comma must read back unchanged.
        JsonObject created = ok(call("POST", "/core/profile", json("pan", List.of(pan), "fullName", List.of(name), "dob", dob,
                "fullAddresses", List.of("FLAT #4, MG ROAD"))));
        assertEquals("NEW", created.get("matchType").getAsString());
        String cuid = created.get("cuid").getAsString();
        assertEquals("FLAT #4, MG ROAD", read(cuid).getAsJsonArray("fullAddresses").get(0).getAsString());

        // The same PAN and name as the first profile match exactly, so the answer keeps the first
        // cuid and adds the email to it. The empty contact list must be accepted.
        JsonObject exact = ok(call("POST", "/core/profile", json("pan", List.of(pan), "fullName", List.of(name), "emails", List.of("a@b.in"),
                "contactNumbers", List.of())));
        assertEquals("EXACT", exact.get("matchType").getAsString());
        assertEquals(cuid, exact.get("cuid").getAsString());
        assertEquals(cuid, firstMatch(exact).get("cuid").getAsString());
        assertNotNull(exact.get("matchRequestId"));
        assertEquals("a@b.in", read(cuid).getAsJsonArray("emails").get(0).getAsString());

        // A new PAN, the name with one extra letter and the same dob should meet rule 5. That
        // gives a PARTIAL answer with its own new cuid and the first profile as the top match.
        JsonObject partial = ok(call("POST", "/core/profile", json("pan", List.of(pan()), "fullName", List.of(name + "A"), "dob", dob)));
        assertEquals("PARTIAL", partial.get("matchType").getAsString());
        assertNotEquals(cuid, partial.get("cuid").getAsString());
        assertEquals(cuid, firstMatch(partial).get("cuid").getAsString());
        assertNotNull(partial.get("matchRequestId"));

        // An empty body is refused with 400.
        assertEquals(400, code(call("POST", "/core/profile", "{}")));
    }

    @Test
    void createAnswersOnlyTheMatchesOfItsOwnRequest() throws Exception {
        String pan = pan(), name = name();
        // Stores the profile first, so the direct call below finds an exact match.
        create(json("pan", List.of(pan), "fullName", List.of(name)));
        CreateAPI createAPI = new CreateAPI();
        Gson gson = new Gson();
        // Same keys as the stored profile, so this call produces matches inside the CreateAPI
        // instance.
        createAPI.decisionFunction(gson.fromJson(json("pan", List.of(pan), "fullName", List.of(name)),
                ai.elvebex.dedupe.core.engine.create.request.RequestClass.class), vespaVariable);
        // A second call on the same instance with a fresh PAN must find no matches. A null list
        // shows the first call's matches were not carried into the second answer.
        assertNull(createAPI.decisionFunction(gson.fromJson(json("pan", List.of(pan())),
                ai.elvebex.dedupe.core.engine.create.request.RequestClass.class), vespaVariable).getData().getMatchProfiles());
    }

    @Test
    void createWithManyExactMatchesKeepsOneAndDeprecatesTheOthers() throws Exception {
        // The two stored profiles share only the name. Each holds one of the two identifiers the
        // third request combines.
        String name = name(), aadhar = digits(12), passport = letters(1) + digits(7);
        String first = create(json("aadhar", List.of(aadhar), "fullName", List.of(name)));
        String second = create(json("passport", List.of(passport), "fullName", List.of(name)));

        // Matches both stored profiles exactly, so one cuid is kept and the other is listed as
        // deprecated.
        JsonObject merged = ok(call("POST", "/core/profile", json("aadhar", List.of(aadhar), "passport", List.of(passport), "fullName", List.of(name))));
        assertEquals("EXACT", merged.get("matchType").getAsString());
        String kept = merged.get("cuid").getAsString();
        String deprecated = merged.getAsJsonArray("deprecatedCuids").get(0).getAsString();
        // Which of the two is kept is not fixed, so both pairs are sorted before comparing.
        assertEquals(List.of(first, second).stream().sorted().toList(), List.of(kept, deprecated).stream().sorted().toList());

        // Reading the deprecated cuid answers with the kept cuid. Its profile must hold both the
        // passport and the aadhar, showing the two records were merged.
        JsonObject followed = ok(call("GET", "/core/profile/" + deprecated, null));
        assertEquals(kept, followed.get("cuid").getAsString());
        assertEquals(passport, followed.getAsJsonObject("profile").getAsJsonArray("passport").get(0).getAsString());
        assertEquals(aadhar, followed.getAsJsonObject("profile").getAsJsonArray("aadhar").get(0).getAsString());
    }

    @Test
    void updateAddsValuesAndDedupesAgain() throws Exception {
        String name = name(), email = letters(8).toLowerCase() + "@mail.in";
        // The first profile carries name and dob. The second carries the name with one extra
        // letter and the email.
        String cuid = create(json("pan", List.of(pan()), "fullName", List.of(name), "dob", dob()));
        String other = create(json("pan", List.of(pan()), "fullName", List.of(name + "A"), "emails", List.of(email)));

        // Updating the first profile with the second's email triggers a new dedupe. The test
        // expects a PARTIAL match on the second profile, with the cuid kept and the new values
        // stored.
        JsonObject updated = ok(call("PUT", "/core/profile/" + cuid, json("emails", List.of(email), "gender", "F",
                "fullAddresses", List.of("FLAT #4, MG ROAD"))));
        assertEquals(cuid, updated.get("cuid").getAsString());
        assertEquals("PARTIAL", updated.get("matchType").getAsString());
        assertEquals(other, firstMatch(updated).get("cuid").getAsString());
        assertEquals(email, read(cuid).getAsJsonArray("emails").get(0).getAsString());
        assertEquals("F", read(cuid).get("gender").getAsString());

        // An update with nothing to change is refused with 400.
        assertEquals(400, code(call("PUT", "/core/profile/" + cuid, "{}")));
    }

    @Test
    void updateIntoManyExactMatchesKeepsTheUpdatedOneAndDeprecatesTheOthers() throws Exception {
        String name = name(), passport = letters(1) + digits(7);
        // The empty email list must be accepted as no emails.
        String first = create(json("aadhar", List.of(digits(12)), "fullName", List.of(name), "emails", List.of()));
        String second = create(json("passport", List.of(passport), "fullName", List.of(name)));

        // Adding the second profile's passport to the first makes them match exactly. The updated
        // cuid is kept and the other is deprecated.
        JsonObject updated = ok(call("PUT", "/core/profile/" + first, json("passport", List.of(passport))));
        assertEquals("EXACT", updated.get("matchType").getAsString());
        assertEquals(second, updated.getAsJsonArray("deprecatedCuids").get(0).getAsString());
    }

    @Test
    void searchListsMatchesAndWritesNothing() throws Exception {
        String pan = pan(), name = name();
        String cuid = create(json("pan", List.of(pan), "fullName", List.of(name)));

        // The search body has the same PAN and name as the stored profile, so exactly one exact
        // match is expected, nested under its profile.
        JsonObject found = ok(call("POST", "/core/profile/search", json("pan", List.of(pan), "fullName", List.of(name))));
        assertEquals(1, found.get("exactMatchCount").getAsInt());
        assertEquals(cuid, found.getAsJsonArray("exactMatches").get(0).getAsJsonObject().getAsJsonObject("profile").get("cuid").getAsString());

        // A fresh PAN matches nothing.
        String nothing = json("pan", List.of(pan()));
        assertEquals(404, code(call("POST", "/core/profile/search", nothing)));
        // Sending the same search twice and getting 404 both times shows the first search did not
        // store a profile that the second could find.
        assertEquals(404, code(call("POST", "/core/profile/search", nothing)));
    }

    @Test
    void readAnswersTheProfileOr404() throws Exception {
        String pan = pan();
        // A cuid given in the request is used as the profile's cuid.
        String cuid = create(json("cuid", "c-" + digits(8), "pan", List.of(pan), "fullName", List.of(name())));
        JsonObject profile = read(cuid);
        assertEquals(cuid, profile.get("cuid").getAsString());
        assertEquals(pan, profile.getAsJsonArray("pan").get(0).getAsString());
        assertEquals(404, code(call("GET", "/core/profile/UNKNOWN-" + digits(6), null)));
        // %23 is an encoded "#", so an unknown id carrying that character must also answer 404.
        assertEquals(404, code(call("GET", "/core/profile/UNKNOWN%23" + digits(6), null)));
    }

    // ---------- match queues ----------

    @Test
    void emqListsTheExactQueueOfARequest() throws Exception {
        String pan = pan(), name = name();
        String cuid = create(json("pan", List.of(pan), "fullName", List.of(name)));
        // Sending the same keys again gives an exact match, and its matchRequestId is the key into
        // the exact match queue.
        String requestId = ok(call("POST", "/core/profile", json("pan", List.of(pan), "fullName", List.of(name)))).get("matchRequestId").getAsString();

        // The queue entry's source is the stored cuid, because the exact match folds the request
        // into that profile. Rule 1 is expected as the matching rule.
        JsonObject queued = ok(call("POST", "/core/emq", json("requestId", requestId))).getAsJsonArray("profiles").get(0).getAsJsonObject();
        assertEquals(requestId, queued.get("requestId").getAsString());
        assertEquals(cuid, queued.get("sourceCuid").getAsString());
        JsonObject match = queued.getAsJsonArray("matchData").get(0).getAsJsonObject();
        assertEquals(cuid, match.get("matchingCuid").getAsString());
        assertEquals(1, match.get("matchRule").getAsInt());
    }

    @Test
    void pmqListsThePartialQueueByRequestIdAndPagesByTime() throws Exception {
        // The time window starts one hour back, so both pairs created below fall inside it.
        String start = time(-3600_000);
        // first holds the stored cuid, the partially matching cuid and the match request id, in
        // that order.
        String[] first = partialPair();
        partialPair();

        // The new profile is the source of the entry, and the earlier one is the match under rule
        // 5.
        JsonObject queued = ok(call("POST", "/core/pmq", json("requestId", first[2]))).getAsJsonArray("profiles").get(0).getAsJsonObject();
        assertEquals(first[1], queued.get("sourceCuid").getAsString());
        JsonObject match = queued.getAsJsonArray("matchData").get(0).getAsJsonObject();
        assertEquals(first[0], match.get("matchingCuid").getAsString());
        assertEquals(5, match.get("matchRule").getAsInt());

        // One entry per page, so the two pairs need at least two pages.
        String window = json("startTime", start, "endTime", time(3600_000), "maxResults", 1);
        JsonObject page = ok(call("POST", "/core/pmq", window));
        // At least 2, because other tests may also have queued partial matches in this window.
        assertTrue(page.get("totalRecords").getAsInt() >= 2);
        assertEquals(1, page.getAsJsonArray("profiles").size());
        // The nextPageId is passed back as pageId with the same window.
        JsonObject next = ok(call("POST", "/core/pmq", json("startTime", start, "endTime", time(3600_000), "maxResults", 1,
                "pageId", page.get("nextPageId").getAsString())));
        assertEquals(1, next.getAsJsonArray("profiles").size());
        // The two pages must hold different queue entries.
        assertNotEquals(requestIdOf(page), requestIdOf(next));
        assertNotNull(next.get("prevPageId").getAsString());
    }

    @Test
    void matchQueuesRefuseBadRequests() throws Exception {
        String start = time(-3600_000), end = time(0);
        assertEquals(400, code(call("POST", "/core/pmq", "{}")));
        assertEquals(400, code(call("POST", "/core/emq", "{}")));
        // A start time without a time of day is refused.
        assertEquals(400, code(call("POST", "/core/pmq", json("startTime", "2024-01-01", "endTime", end))));
        // maxResults of 1001 is refused.
        assertEquals(400, code(call("POST", "/core/emq", json("startTime", start, "endTime", end, "maxResults", 1001))));
        // maxResults of 0 is refused.
        assertEquals(400, code(call("POST", "/core/pmq", json("requestId", "R", "maxResults", 0))));
        // A page id that no earlier page returned is refused.
        assertEquals(400, code(call("POST", "/core/emq", json("startTime", start, "endTime", end, "pageId", "next"))));
        // A well-formed lookup of a request id that does not exist answers 404, not 400.
        assertEquals(404, code(call("POST", "/core/pmq", json("requestId", "UNKNOWN-" + digits(6)))));
    }

    @Test
    void mergeFoldsThePartialMatchIntoTheFirstCuidAndArchivesTheQueue() throws Exception {
        String[] pair = partialPair();
        JsonObject first = read(pair[0]);
        String dob = first.get("dob").getAsString(), name = first.getAsJsonArray("fullName").get(0).getAsString();
        // A third profile with the same dob and a name one letter longer also resembles the first
        // profile. The merge below must still succeed with it present.
        create(json("pan", List.of(pan()), "fullName", List.of(name + "B"), "dob", dob));
        String pan = pan();

        // Merges the second cuid into the first and adds a new PAN through mergeAttributes. json
        // nests the inner object rather than sending it as a string.
        JsonObject merged = ok(call("POST", "/core/pmq/merge", json("requestId", pair[2], "mergeCuids", List.of(pair[0], pair[1]),
                "mergeAttributes", json("pan", pan))));
        assertEquals(pair[0], merged.get("cuid").getAsString());
        // This answer spells the key matchRequestID, with capital ID, unlike the create answer.
        assertNotNull(merged.get("matchRequestID").getAsString());

        // The merged-away cuid now resolves to the first cuid.
        assertEquals(pair[0], ok(call("GET", "/core/profile/" + pair[1], null)).get("cuid").getAsString());
        assertTrue(read(pair[0]).getAsJsonArray("pan").toString().contains(pan));
        // After the merge the queue entry is gone, so looking it up answers 404.
        assertEquals(404, code(call("POST", "/core/pmq", json("requestId", pair[2]))));
    }

    @Test
    void mergeNoMergeOnlyArchivesAndRefusesBadRequests() throws Exception {
        String[] pair = partialPair();
        List<String> cuids = List.of(pair[0], pair[1]);
        assertEquals(400, code(call("POST", "/core/pmq/merge", "{}")));
        // mergeCuids without mergeAttributes is refused.
        assertEquals(400, code(call("POST", "/core/pmq/merge", json("requestId", pair[2], "mergeCuids", cuids))));
        // A single cuid cannot be merged, so the request is refused.
        assertEquals(400, code(call("POST", "/core/pmq/merge", json("requestId", pair[2], "mergeCuids", List.of(pair[0]),
                "mergeAttributes", json("pan", pan())))));
        assertEquals(404, code(call("POST", "/core/pmq/merge", json("requestId", "UNKNOWN-" + digits(6), "noMerge", true))));

        // noMerge removes the queue entry and leaves both profiles as they were. The second cuid
        // still reads as itself.
        ok(call("POST", "/core/pmq/merge", json("requestId", pair[2], "noMerge", true)));
        assertEquals(404, code(call("POST", "/core/pmq", json("requestId", pair[2]))));
        assertEquals(pair[1], read(pair[1]).get("cuid").getAsString());
    }

    // ---------- wrapper: source profiles and customer mappings ----------

    @Test
    void wrapperCreatesThenUpdatesTheGoldenProfileOfACustomer() throws Exception {
        // The customer id holds "#" and is compared upper-cased below. The voter id is three
        // letters and seven digits.
        String customerId = "crm#" + digits(8), pan = pan(), voterId = letters(3) + digits(7);
        // The PAN is sent lower-cased with a space after the fifth character, plus the invalid
        // "BAD". The dob is dd/MM/yyyy and emails is an explicit JSON null.
        JsonObject created = ok(call("POST", "/wrapper/profile", json("customerId", customerId,
                "pan", List.of(pan.toLowerCase().substring(0, 5) + " " + pan.substring(5), "BAD"), "fullName", List.of(name()), "dob", "05/06/1985",
                "emails", null)));
        assertNotNull(created.get("requestId").getAsString());
        assertEquals("NEW", created.getAsJsonObject("matchDetails").get("matchType").getAsString());
        JsonObject profile = created.getAsJsonObject("profile");
        // Only the normalised PAN survives: upper-case, no space, and "BAD" dropped. For example
        // "abcde 1234F" is stored as "ABCDE1234F".
        assertEquals("[\"" + pan + "\"]", profile.getAsJsonArray("pan").toString());
        // dd/MM/yyyy input comes back as yyyy-MM-dd, so 05/06/1985 becomes 1985-06-05.
        assertEquals("1985-06-05", profile.get("dob").getAsString());
        assertEquals(customerId.toUpperCase(), sourceProfile(profile).get("customerId").getAsString());

        // The same customer id again updates the golden profile already mapped to it instead of
        // creating a new one.
        JsonObject updated = ok(call("POST", "/wrapper/profile", json("customerId", customerId, "voterId", List.of(voterId))));
        assertEquals(profile.get("cuid"), updated.getAsJsonObject("profile").get("cuid"));
        assertEquals(voterId, updated.getAsJsonObject("profile").getAsJsonArray("voterId").get(0).getAsString());
        // The new voter id must appear both on the golden profile and on the customer's source
        // profile.
        assertEquals(voterId, sourceProfile(updated.getAsJsonObject("profile")).getAsJsonArray("voterId").get(0).getAsString());

        // A request whose only identifier is invalid is refused with 400.
        assertEquals(400, code(call("POST", "/wrapper/profile", json("customerId", "c-" + digits(8), "pan", List.of("BAD")))));
    }

    @Test
    void wrapperExactMatchAnswersTheMatchWithItsSourceProfiles() throws Exception {
        String pan = pan(), name = name(), firstCustomer = "crm#" + digits(8);
        String cuid = ok(call("POST", "/wrapper/profile", json("customerId", firstCustomer, "pan", List.of(pan), "fullName", List.of(name))))
                .getAsJsonObject("profile").get("cuid").getAsString();

        // A second customer with the same PAN and name matches exactly. The golden profile then
        // lists both customers as source profiles.
        JsonObject matched = ok(call("POST", "/wrapper/profile", json("customerId", "crm#" + digits(8), "pan", List.of(pan), "fullName", List.of(name))));
        assertEquals(cuid, matched.getAsJsonObject("profile").get("cuid").getAsString());
        assertEquals(2, matched.getAsJsonObject("profile").getAsJsonArray("sourceProfiles").size());
        JsonObject details = matched.getAsJsonObject("matchDetails");
        assertEquals("EXACT", details.get("matchType").getAsString());
        JsonObject matchProfile = details.getAsJsonArray("matchProfiles").get(0).getAsJsonObject().getAsJsonObject("profile");
        // The match profile carries its own source profiles, including the first customer under
        // its upper-cased id.
        assertTrue(matchProfile.getAsJsonArray("sourceProfiles").toString().contains(firstCustomer.toUpperCase()));
    }

    @Test
    void wrapperUpdatesAKnownCuidOr404() throws Exception {
        String cuid = ok(call("POST", "/wrapper/profile", json("customerId", "c-" + digits(8), "pan", List.of(pan()))))
                .getAsJsonObject("profile").get("cuid").getAsString();
        // The driving licence is sent lower-cased with spaces. It must come back upper-cased with
        // the spaces removed.
        JsonObject updated = ok(call("PUT", "/wrapper/profile/" + cuid, json("drivingLicense", List.of("mh14 2011 0012345"))));
        assertEquals("MH1420110012345", updated.getAsJsonObject("profile").getAsJsonArray("drivingLicense").get(0).getAsString());
        assertEquals(404, code(call("PUT", "/wrapper/profile/UNKNOWN-" + digits(6), json("drivingLicense", List.of("mh14 2011 0012345")))));
    }

    @Test
    void mappingRepointsTheMappingsOfACuid() throws Exception {
        String customerId = "c-" + digits(8);
        String cuid = ok(call("POST", "/wrapper/profile", json("customerId", customerId, "pan", List.of(pan()))))
                .getAsJsonObject("profile").get("cuid").getAsString();
        String target = create(json("pan", List.of(pan()), "fullName", List.of(name())));

        // Re-points every mapping of the wrapper-created cuid to the target cuid, keyed by cuid.
        ok(call("POST", "/wrapper/mapping/" + cuid + "?key=cuid", json("newCuid", target)));
        // The same customer id now resolves to the target profile.
        JsonObject again = ok(call("POST", "/wrapper/profile", json("customerId", customerId, "voterId", List.of(letters(3) + digits(7)))));
        assertEquals(target, again.getAsJsonObject("profile").get("cuid").getAsString());

        // A mapping request without newCuid is refused.
        assertEquals(400, code(call("POST", "/wrapper/mapping/" + target + "?key=cuid", "{}")));
        // A well-formed mapping for an unknown cuid answers 404.
        assertEquals(404, code(call("POST", "/wrapper/mapping/UNKNOWN-" + digits(6) + "?key=cuid", json("newCuid", target))));
    }

    // ---------- helpers ----------

    /* Creates a profile and one (with an empty list) that partially matches it; answers their cuids and the match requestId. */
    String[] partialPair() throws Exception {
        String name = name(), dob = dob();
        String first = create(json("pan", List.of(pan()), "fullName", List.of(name), "dob", dob));
        // The new PAN, the name with one extra letter and the same dob aim at a partial match. The
        // empty contact list is also accepted.
        JsonObject partial = ok(call("POST", "/core/profile", json("pan", List.of(pan()), "fullName", List.of(name + "A"), "dob", dob,
                "contactNumbers", List.of())));
        assertEquals("PARTIAL", partial.get("matchType").getAsString());
        // Order is fixed: the stored cuid, the partially matching cuid, then the match request id.
        return new String[] {first, partial.get("cuid").getAsString(), partial.get("matchRequestId").getAsString()};
    }

    String create(String body) throws Exception {
        // Fails the test unless the create answers 200, then returns the new or matched cuid.
        return ok(call("POST", "/core/profile", body)).get("cuid").getAsString();
    }

    JsonObject read(String cuid) throws Exception {
        // Returns only the profile part of the read answer. The data part also carries the
        // resolved cuid.
        return ok(call("GET", "/core/profile/" + cuid, null)).getAsJsonObject("profile");
    }

    static JsonObject firstMatch(JsonObject data) {
        // Returns the profile of the first match listed in an answer's data.
        return data.getAsJsonArray("matchProfiles").get(0).getAsJsonObject().getAsJsonObject("profile");
    }

    static JsonObject sourceProfile(JsonObject profile) {
        return profile.getAsJsonArray("sourceProfiles").get(0).getAsJsonObject();
    }

    static String requestIdOf(JsonObject page) {
        // Returns the request id of the first queue entry on a page.
        return page.getAsJsonArray("profiles").get(0).getAsJsonObject().get("requestId").getAsString();
    }

    static JsonObject call(String method, String path, String body) throws Exception {
        // A null body sends the request with no body, as the GET calls need. Every request
        // declares a JSON content type.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + servicePort + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        // Every answer is parsed as a JSON object, so an answer that is not a JSON object makes
        // the call throw.
        return JsonParser.parseString(client.send(request, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
    }

    static int code(JsonObject response) {
        // Answers from the service hold responseCode. When it is absent, the status field of
        // Spring Boot's default error body is used instead.
        return response.has("responseCode") ? response.get("responseCode").getAsInt() : response.get("status").getAsInt();
    }

    static JsonObject ok(JsonObject response) {
        // The whole response is the failure message, so a refused call shows the service's reason.
        assertEquals(200, code(response), response.toString());
        JsonElement data = response.get("data");
        // A missing or JSON-null data field becomes an empty object, so callers can still ask it
        // for keys.
        return data == null || data.isJsonNull() ? new JsonObject() : data.getAsJsonObject();
    }

    /* A JSON object from key, value pairs; a value that is JSON text is nested as an object. */
    static String json(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            // A string starting with "{" is parsed and nested, so json("mergeAttributes",
            // json("pan", p)) sends {"mergeAttributes":{"pan":p}}. Other values go through Gson,
            // and null becomes JSON null.
            boolean nested = value instanceof String && ((String) value).startsWith("{");
            object.add((String) pairs[i], nested ? JsonParser.parseString((String) value) : new Gson().toJsonTree(value));
        }
        return object.toString();
    }

    static String time(long offsetMillis) {
        // Uses the local time zone. An offset of -3600_000 gives the time one hour before now.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    static String letters(int count) {
        StringBuilder text = new StringBuilder();
        // Only the upper-case letters A to Z.
        for (int i = 0; i < count; i++) text.append((char) ('A' + random.nextInt(26)));
        return text.toString();
    }

    static String digits(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) text.append(random.nextInt(10));
        return text.toString();
    }

    static String pan() {
        // Five letters, four digits and one letter, so every value passes the PAN pattern.
        return letters(5) + digits(4) + letters(1);
    }

    static String name() {
        // Two words of six upper-case letters each.
        return letters(6) + " " + letters(6);
    }

    static String dob() {
        // Years 1900 to 1999 and days 1 to 28, so every month has the day. Draws of 85, 5 and 4
        // give "1985-06-05".
        return String.format("%d-%02d-%02d", 1900 + random.nextInt(100), 1 + random.nextInt(12), 1 + random.nextInt(28));
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes on return.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
