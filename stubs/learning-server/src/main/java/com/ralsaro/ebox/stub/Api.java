/*
 * Stand-in for the learning server (not the real server).
 * The calls the plug-in makes (HTTPUtil and the views) and the state behind them:
 * attempts per (user, session), saved projects and submissions, all kept in memory.
 * It does not compile or run code: validate, submit and the coding-standard report check the
 * uploaded files only (expected file names, line lengths).
 */
package com.ralsaro.ebox.stub;

import com.ralsaro.ebox.stub.LearningServer.Auth;
import com.ralsaro.ebox.stub.LearningServer.Login;

import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;

import static com.ralsaro.ebox.stub.Req.need;

/**
 * Serves every route the plug-in calls from memory. register binds each path to a handler, and the
 * lookups turn sent ids into Data objects or end the request through need. Attempts, saves and
 * submissions live in a map and two lists guarded by this object's lock, so all of them are lost
 * when the process ends.
 */
final class Api {
    static final String TIME_ENDED = "Session Time Ended";
    static final String INS = "<ins style=\"background:#e6ffe6;\">", DEL = "<del style=\"background:#ffe6e6;\">";

    static final class Attempt {
        final long start = System.currentTimeMillis();
        boolean finished;
    }

    record Save(long userId, int sessionId, int componentId, int problemId, String lang, String projectName,
                String saveType, String metricString, byte[] zip, long time) {}

    record Submission(long id, long userId, Data.Session session, Data.Problem problem, String lang,
                      String projectName, byte[] zip, long time, String status, int score,
                      int attemptNumber, int submissionNumber) {}

    private final Data data;
    private final LearningServer server;
    /**
     * Keyed by "userId:sessionId". An attempt is added once and never removed, so a finished
     * session cannot be started again while the process runs.
     */
    private final Map<String, Attempt> attempts = new HashMap<>();
    private final List<Save> saves = new ArrayList<>();
    private final List<Submission> submissions = new ArrayList<>();

    Api(Data data, LearningServer server) {
        this.data = data;
        this.server = server;
    }

    void register() {
        LearningServer s = server;
        s.route("POST", "/user/login", Auth.NONE, r -> login(r, "password"));
        s.route("POST", "/secure/pluginSSOLogin", Auth.NONE, r -> login(r, "token"));
        s.route("GET", "/user/logout", Auth.NONE, this::logout);
        s.route("POST", "/projectComponent/livePlugin/", Auth.JSON, this::livePlugin);
        s.route("GET", "/course/coursetabs", Auth.JSON, this::courseTabs);
        s.route("GET", "/course/pluginGoToCourse/*", Auth.JSON, this::goToCourse);
        s.route("GET", "/projectComponent/showSessionList/*", Auth.JSON, this::sessionList);
        s.route("GET", "/projectComponent/hasSessionAttempt", Auth.JSON, this::hasSessionAttempt);
        s.route("GET", "/amphiSession/processSession/*", Auth.JSON, this::processSession);
        s.route("POST", "/amphiSession/checkSecretCode", Auth.JSON, this::checkSecretCode);
        s.route("GET", "/projectComponent/showProjectProblemList", Auth.JSON, this::problemList);
        s.route("POST", "/projectComponent/obtainRemainingTime", Auth.JSON, r -> remainingTime(r, true));
        s.route("POST", "/projectComponent/sessionRemainingTime", Auth.JSON, r -> remainingTime(r, false));
        s.route("POST", "/projectComponent/saveProject", Auth.JSON, r -> upload(r, false));
        s.route("POST", "/projectComponent/submitProject", Auth.JSON, r -> upload(r, true));
        s.route("POST", "/projectComponent/validateTestcaseProject", Auth.JSON, this::validate);
        s.route("POST", "/projectComponent/runCACheckReport", Auth.JSON, this::caCheckReport);
        s.route("POST", "/problem/showProblemHTML/*", Auth.JSON, this::problemHtml);
        s.route("GET", "/projectComponent/showMySubmission", Auth.JSON, this::mySubmissions);
        s.route("GET", "/projectComponent/showProjectHTML", Auth.JSON, this::submissionHtml);
        s.route("GET", "/projectComponent/hasAcceptedStatus", Auth.JSON, this::hasAccepted);
        s.route("GET", "/projectComponent/checkManualSaveForProjectSubmission/*", Auth.JSON, this::checkManualSave);
        s.route("POST", "/projectComponent/problemSaveStatus", Auth.JSON, this::problemSaveStatus);
        s.route("GET", "/projectComponent/hasProjectWorkspace/*", Auth.JSON, this::hasWorkspace);
        s.route("GET", "/projectComponent/downloadProjectWorkspace/*", Auth.BYTES, this::downloadSave);
        s.route("GET", "/projectComponent/downloadLatestProjectWorkspace/*", Auth.BYTES, this::downloadSave);
        s.route("GET", "/projectComponent/downloadCodeTemplate", Auth.BYTES, this::downloadTemplate);
        s.route("POST", "/projectComponent/finishSessionPlugin", Auth.JSON, this::finish);
        s.route("GET", "/uploads/*/ccaGuidelines/PluginGuideline.pdf", Auth.BYTES, this::guidelines);
    }

    // ---- state ----

    private static String key(long userId, int sessionId) { return userId + ":" + sessionId; }

    private synchronized Attempt attempt(Login l, Data.Session s) {
        return attempts.get(key(l.user().id, s.id));
    }

    private synchronized void startAttempt(Login l, Data.Session s) {
        attempts.putIfAbsent(key(l.user().id, s.id), new Attempt());
    }

    private static boolean over(Attempt a, Data.Session s) {
        return a.finished || System.currentTimeMillis() >= a.start + s.durationMillis();
    }

    /** Remaining milliseconds of the caller's attempt; the full duration before it starts. */
    private synchronized long remaining(Login l, Data.Session s) {
        Attempt a = attempt(l, s);
        if (a == null) return s.durationMillis();
        if (a.finished) return 0;
        return Math.max(0, a.start + s.durationMillis() - System.currentTimeMillis());
    }

    private synchronized Save latestSave(Login l, int componentId, int problemId, String saveType) {
        for (int i = saves.size() - 1; i >= 0; i--) {
            Save v = saves.get(i);
            if (v.userId == l.user().id && v.componentId == componentId && v.problemId == problemId
                    && (saveType == null || saveType.equals(v.saveType))) return v;
        }
        return null;
    }

    // ---- lookups (a Req.Fail with a message when the id is unknown) ----

    /** An id sent as "12" (or "12.0" when a client's Gson read it as a double); null when not a number. */
    private static Long num(String s) {
        try {
            double d = Double.parseDouble(Objects.requireNonNullElse(s, "x").trim());
            return d == Math.rint(d) ? (long) d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Data.Session session(String id) {
        Long n = num(id);
        return need(n == null ? null : data.session(n), "Unknown session " + id);
    }

    private Data.Session sessionOfComponent(String componentId) {
        Long n = num(componentId);
        return need(n == null ? null : data.sessionByComponent(n), "Unknown component " + componentId);
    }

    private Data.Course course(String id) {
        Long n = num(id);
        return need(n == null ? null : data.course(n), "Unknown course " + id);
    }

    /** The problem of a session named by its plain id; a Fail when it is not part of the session. */
    private Data.Problem problemOf(Data.Session s, String plainId) {
        Long n = num(plainId);
        boolean inSession = n != null && s.problems.contains(n.intValue());
        return need(inSession ? data.problem(n) : null, "Unknown problem " + plainId + " in session " + s.name);
    }

    /** The problem behind a full id "<componentId>_<problemId>"; its component must be the session's (if given). */
    private Data.Problem problemOfFullId(Data.Session s, String fullId) {
        String[] parts = Objects.requireNonNullElse(fullId, "").split("_");
        need(parts.length == 2 ? parts : null, "Unknown problem " + fullId);
        Data.Session owner = sessionOfComponent(parts[0]);
        need(s == null || s == owner ? owner : null, "Problem " + fullId + " is not part of session " + (s == null ? "" : s.name));
        return problemOf(owner, parts[1]);
    }

    private static String fullId(Data.Session s, Data.Problem p) { return s.componentId + "_" + p.id; }

    // ---- login ----

    private void login(Req r, String secretField) throws IOException {
        Data.User u = data.userByName(r.p("username"));
        String expected = u == null ? null : (secretField.equals("token") ? u.token : u.password);
        // The stored password or token is matched by plain string equality.
        if (expected == null || !expected.equals(r.params.get(secretField))) {
            r.json(Req.obj("valid", false, "result", "error", "message", "Invalid username or password"));
            return;
        }
        Login l = server.newLogin(u);
        r.json(Req.obj("valid", true, "id", u.id, "name", u.name, "username", u.username, "sessionId", l.id(),
                "notifyRemainingTimeInterval", u.notifyRemainingTimeInterval,
                "remainingTimeRefreshInterval", u.remainingTimeRefreshInterval,
                "pluginAutosaveInterval", u.pluginAutosaveInterval,
                "remainingTimeAlertMsg", u.remainingTimeAlertMsg, "result", "success"));
    }

    /** Ends the login named by the cookie; also "success" when it had ended already, so a user can always log out. */
    private void logout(Req r) throws IOException {
        String sid = r.cookie("JSESSIONID");
        if (sid != null) server.endLogin(sid);
        r.json(Req.ok("message", "Logged out"));
    }

    private void livePlugin(Req r) throws IOException {
        // The keep-alive only increments a counter on the login and echoes it.
        r.json(Req.ok("message", "keep-alive " + r.login.livePings().incrementAndGet()));
    }

    // ---- courses, sessions, attempts ----

    private void courseTabs(Req r) throws IOException {
        List<Object> out = new ArrayList<>();
        for (Data.Course c : data.courses) out.add(Req.obj("id", c.id, "name", c.name, "courseUsage", c.courseUsage));
        r.json(out);
    }

    private void goToCourse(Req r) throws IOException {
        r.json(Req.ok("message", "Course " + course(r.args.get(0)).name + " selected"));
    }

    private void sessionList(Req r) throws IOException {
        List<Object> out = new ArrayList<>();
        for (Data.Session s : course(r.args.get(0)).sessions) {
            // ipList and the caller's address are only reported. No handler in this class compares
            // them, so ipFiltering is never enforced here.
            out.add(Req.obj("id", s.id, "name", s.name, "showResults", s.showResults, "ipFiltering", s.ipFiltering,
                    "ipList", Objects.toString(s.ipList, ""), "obtainedIPList", r.remoteIp()));
        }
        r.json(out);
    }

    private void hasSessionAttempt(Req r) throws IOException {
        Data.Session s = session(r.p("amphiSessionId"));
        Attempt a = attempt(r.login, s);
        r.json(Req.ok("hasAttempt", a != null, "hasAttemptFinished", a != null && over(a, s),
                "showRemainingTime", s.showRemainingTime));
    }

    private void processSession(Req r) throws IOException {
        Data.Session s = session(r.args.get(0));
        synchronized (this) {
            if (attempt(r.login, s) == null && s.hasSecretCode()) {
                // No attempt is started while a code is needed; checkSecretCode starts it once the
                // code matches.
                r.json(Req.ok("keyRequired", true, "keyType", "inital"));
                return;
            }
            startAttempt(r.login, s);
        }
        r.json(Req.ok());
    }

    private void checkSecretCode(Req r) throws IOException {
        Data.Session s = session(r.p("id"));
        // For a session without a code, any secretCode passes and the attempt starts.
        if (s.hasSecretCode() && !s.secretCode.equals(r.p("secretCode"))) {
            r.json(Req.error("Invalid secret code"));
            return;
        }
        startAttempt(r.login, s);
        r.json(Req.ok());
    }

    private void problemList(Req r) throws IOException {
        Data.Session s = session(r.p("amphiSessionId"));
        Attempt a = attempt(r.login, s);
        if (a == null || over(a, s)) {
            // the plug-in unboxes both flags even after an error, so they are always sent
            r.json(Req.error(a == null ? "Session not yet started" : TIME_ENDED,
                    "showSubmitButton", false, "showFinishButton", false));
            return;
        }
        List<Object> list = new ArrayList<>();
        for (int pid : s.problems) {
            Data.Problem p = data.problem(pid);
            List<Object> checks = new ArrayList<>();
            for (Data.CaCheck c : p.caCheckList) checks.add(Req.obj("id", c.id, "name", c.name));
            list.add(Req.obj("id", fullId(s, p), "name", p.name, "langList", p.langList, "showValidate",
                    p.showValidate, "caCheckList", checks, "codeTemplateList", p.codeTemplateList));
        }
        r.json(Req.ok("showSubmitButton", s.showSubmitButton, "showFinishButton", s.showFinishButton,
                "problemList", list));
    }

    private void remainingTime(Req r, boolean millisInResult) throws IOException {
        long left = remaining(r.login, session(r.p("sessionId")));
        // With millisInResult the remaining milliseconds replace "success" in the result field: 90
        // seconds left gives "90000", with the Docs.hms text as the message.
        if (millisInResult) r.json(Req.obj("result", Long.toString(left), "message", Docs.hms(left)));
        else r.json(Req.ok("message", Docs.hms(left)));
    }

    private void finish(Req r) throws IOException {
        Data.Session s = session(r.p("sessionId"));
        List<String> components = List.of(Objects.toString(r.p("componentId"), "").split("#"));
        need(r.p("componentId") == null || components.contains(String.valueOf(s.componentId)) ? s : null,
                "Component " + s.componentId + " of session " + s.name + " is not in " + r.p("componentId"));
        synchronized (this) {
            // The attempt is kept but marked finished, so remaining then gives 0 and later uploads
            // fail with TIME_ENDED.
            need(attempt(r.login, s), "Session not yet started").finished = true;
        }
        r.json(Req.ok("message", "Session finished"));
    }

    // ---- saves and submissions ----

    private void upload(Req r, boolean submit) throws IOException {
        Data.Session s = session(r.p("sessionId"));
        Data.Problem p = problemOfFullId(s, r.p("problemId"));
        String lang = r.p("selectedLang");
        need(p.langList.contains(lang) ? lang : null, "Language " + lang + " is not offered for " + p.name);
        Attempt a = need(attempt(r.login, s), "Session not yet started");
        need(over(a, s) ? null : a, TIME_ENDED);
        need(r.file, "The upload has no part named file");
        List<Docs.Entry> files;
        try {
            files = Docs.readZip(r.file);
        } catch (IOException e) {
            throw new Req.Fail(200, "The uploaded file is not a valid zip: " + e.getMessage());
        }
        need(files.isEmpty() ? null : files, "The uploaded file is not a zip or holds no files");
        String projectName = Objects.requireNonNullElse(r.p("projectName"), p.name);
        long now = System.currentTimeMillis();
        if (!submit) {
            String saveType = Objects.requireNonNullElse(r.p("saveType"), "1");
            synchronized (this) {
                saves.add(new Save(r.login.user().id, s.id, s.componentId, p.id, lang, projectName, saveType,
                        r.p("metricString"), r.file, now));
            }
            r.json(Req.ok("message", "Project saved successfully (saveType " + saveType + ")"));
            return;
        }
        // Status comes only from the expected file names. All present gives Accepted with score
        // 100, and any missing gives Wrong Answer with 0.
        boolean allThere = !found(p, files).containsValue(null);
        String status = allThere ? "Accepted" : "Wrong Answer";
        synchronized (this) {
            // attemptNumber is always 1. submissionNumber is this user's earlier submissions of
            // the same problem in the same session plus one, so a third submission gets 3. The id
            // is the list size plus one.
            int number = 1 + (int) submissions.stream().filter(x -> x.userId == r.login.user().id
                    && x.session == s && x.problem == p).count();
            submissions.add(new Submission(submissions.size() + 1L, r.login.user().id, s, p, lang, projectName,
                    r.file, now, status, allThere ? 100 : 0, 1, number));
        }
        r.json(Req.ok("message", "Project submitted. Status: " + status
                + " (the stand-in checks the expected files only, it does not run code)"));
    }

    /** Each expected file name of the problem and the zip path where it was found (null: missing). */
    private static Map<String, String> found(Data.Problem p, List<Docs.Entry> files) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String name : p.expectedFiles) {
            out.put(name, files.stream().filter(f -> f.baseName().equals(name)).map(Docs.Entry::name)
                    .findFirst().orElse(null));
        }
        return out;
    }

    private static String checkTable(Map<String, String> found, String yes, String no) {
        StringBuilder b = new StringBuilder("<table border=\"1\" cellpadding=\"4\"><tr><th>Expected file</th>"
                + "<th>Result</th><th>Found at</th></tr>");
        found.forEach((name, at) -> b.append("<tr><td>").append(Docs.esc(name)).append("</td><td>")
                .append(at != null ? INS + yes + "</ins>" : DEL + no + "</del>").append("</td><td>")
                .append(Docs.esc(Objects.toString(at, "-"))).append("</td></tr>"));
        return b.append("</table>").toString();
    }

    private static String page(String title, String body) {
        return "<html><head><title>" + Docs.esc(title) + "</title></head><body><h2>" + Docs.esc(title) + "</h2>"
                + body + "<p><i>This learning-server stand-in does not compile or run code.</i></p></body></html>";
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static String savedLine(Save v) {
        return "Project <b>" + Docs.esc(v.projectName) + "</b> (" + Docs.esc(v.lang) + "), saved " + time(v.time)
                + " (saveType " + Docs.esc(v.saveType) + ")";
    }

    private void validate(Req r) throws IOException {
        Data.Session s = session(r.p("sessionId"));
        Data.Problem p = problemOfFullId(s, r.p("problemId"));
        Save v = latestSave(r.login, s.componentId, p.id, null);
        if (v == null) {
            r.html(page("Validate: " + p.name, "<p>No saved project for this problem yet. Save the project first.</p>"));
            return;
        }
        Map<String, String> found = found(p, Docs.readZip(v.zip));
        long ok = found.values().stream().filter(Objects::nonNull).count();
        r.html(page("Validate: " + p.name, "<p>" + savedLine(v) + ".</p>" + checkTable(found, "found", "missing")
                + "<p>" + ok + " of " + found.size() + " expected files found.</p>"
                + "<p><optional>Note: only the names of the expected files are checked; no test cases were run."
                + "</optional></p>"));
    }

    private void caCheckReport(Req r) throws IOException {
        Data.Session s = sessionOfComponent(r.p("id"));
        Data.Problem p = problemOf(s, r.p("problemId"));
        Data.CaCheck check = need(p.caCheckList.stream().filter(c -> c.id.equals(r.p("caCheckId"))).findFirst()
                .orElse(null), "Unknown coding-standard check " + r.p("caCheckId"));
        String title = "Coding standard: " + check.name + " (lines longer than " + check.maxLineLength + " characters)";
        Save v = latestSave(r.login, s.componentId, p.id, null);
        if (v == null) {
            r.html(page(title, "<p>No saved project for " + Docs.esc(p.name) + " yet. Save the project first.</p>"));
            return;
        }
        StringBuilder rows = new StringBuilder();
        int filesChecked = 0, hits = 0;
        for (Docs.Entry f : Docs.readZip(v.zip)) {
            if (!f.isText()) continue;
            filesChecked++;
            // Only line length is checked. Each text file of the latest save is split on any line
            // ending, and every line longer than maxLineLength is listed with its length.
            String[] lines = f.text().split("\r\n|\r|\n", -1);
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].length() <= check.maxLineLength) continue;
                hits++;
                rows.append("<tr><td>").append(Docs.esc(f.name())).append(':').append(i + 1).append("</td><td>")
                    .append(lines[i].length()).append("</td></tr>");
            }
        }
        r.html(page(title, "<p>Check <b>" + Docs.esc(check.name) + "</b>. " + savedLine(v) + "; " + filesChecked
                + " text files checked.</p>" + (hits == 0
                ? "<p>No line is longer than " + check.maxLineLength + " characters.</p>"
                : "<p>" + hits + " lines are longer than " + check.maxLineLength + " characters:</p><table border=\"1\""
                  + " cellpadding=\"4\"><tr><th>File:line</th><th>Length</th></tr>" + rows + "</table>")));
    }

    private void problemHtml(Req r) throws IOException {
        Long id = num(r.args.get(0));
        Data.Problem p = need(id == null ? null : data.problem(id), "Unknown problem " + r.args.get(0));
        r.html("<html><head><title>" + Docs.esc(p.name) + "</title></head><body>" + p.statementHtml + "</body></html>");
    }

    private void mySubmissions(Req r) throws IOException {
        Long userId = num(r.p("userId"));
        need(userId == null || userId == r.login.user().id ? r : null, "Only your own submissions can be shown");
        Data.Session s = r.p("amphiSessionId") == null ? null : session(r.p("amphiSessionId"));
        Data.Problem p = r.p("problemId") == null ? null : problemOfFullId(s, r.p("problemId"));
        List<Object> list = new ArrayList<>();
        synchronized (this) {
            for (int i = submissions.size() - 1; i >= 0; i--) {
                Submission x = submissions.get(i);
                if (x.userId != r.login.user().id || (s != null && x.session != s) || (p != null && x.problem != p)) continue;
                list.add(Req.obj("id", x.id, "attemptNumber", x.attemptNumber,
                        "submissionNumber", String.valueOf(x.submissionNumber), "problemName", x.problem.name,
                        "language", x.lang, "receivedTime", time(x.time), "status", x.status, "score", x.score));
            }
        }
        r.json(Req.ok("submissionList", list));
    }

    private void submissionHtml(Req r) throws IOException {
        Long id = num(r.p("subid"));
        Submission x;
        synchronized (this) {
            x = submissions.stream().filter(s -> id != null && s.id == id && s.userId == r.login.user().id)
                    .findFirst().orElse(null);
        }
        if (x == null) {
            r.html(page("Project Details", "<p>No submission " + Docs.esc(r.p("subid")) + " of yours.</p>"));
            return;
        }
        List<Docs.Entry> files = Docs.readZip(x.zip);
        StringBuilder b = new StringBuilder("<p>Submission " + x.submissionNumber + " of <b>" + Docs.esc(x.problem.name)
                + "</b> in " + Docs.esc(x.session.name) + ", project <b>" + Docs.esc(x.projectName) + "</b> ("
                + Docs.esc(x.lang) + "), received " + time(x.time) + ".</p><p>Status: <b>" + x.status
                + "</b>, score " + x.score + "</p><h3>Check</h3>" + checkTable(found(x.problem, files), "present", "missing")
                + "<h3>Files (" + files.size() + ")</h3>");
        for (Docs.Entry f : files) {
            b.append("<h4>").append(Docs.esc(f.name())).append("</h4>");
            if (f.isText()) b.append("<pre>").append(Docs.esc(f.text())).append("</pre>");
            else b.append("<p>(binary, ").append(f.data().length).append(" bytes)</p>");
        }
        r.html(page("Project Details", b.toString()));
    }

    private void hasAccepted(Req r) throws IOException {
        Data.Session s = session(r.p("amphiSessionId"));
        Data.Problem p = problemOfFullId(s, r.p("problemId"));
        boolean accepted;
        synchronized (this) {
            accepted = submissions.stream().anyMatch(x -> x.userId == r.login.user().id && x.session == s
                    && x.problem == p && x.status.equals("Accepted"));
        }
        r.json(accepted ? Req.error("This problem is already Accepted, no further submission is needed") : Req.ok());
    }

    private void checkManualSave(Req r) throws IOException {
        Data.Session s = sessionOfComponent(r.args.get(0));
        List<String> unsaved = new ArrayList<>();
        for (int pid : s.problems) {
            // Only saves of type "2" count, so uploads stored with the default saveType "1" leave
            // a problem listed as unsaved.
            if (latestSave(r.login, s.componentId, pid, "2") == null) unsaved.add(data.problem(pid).name);
        }
        r.json(unsaved.isEmpty() ? Req.ok() : Req.error("Please save all your projects manually (Save Project) "
                + "before finishing: " + String.join(", ", unsaved)));
    }

    private void problemSaveStatus(Req r) throws IOException {
        List<Object> list = new ArrayList<>();
        for (String comp : Objects.toString(r.p("projectCompList"), "").split("#")) {
            if (comp.isBlank()) continue;
            Data.Session s = sessionOfComponent(comp);
            for (int pid : s.problems) {
                Save v = latestSave(r.login, s.componentId, pid, null);
                list.add(Req.obj("problemId", String.valueOf(pid), "problemName", data.problem(pid).name,
                        "projectName", v == null ? "" : v.projectName));
            }
        }
        r.json(Req.ok("problemProjectList", list));
    }

    private void hasWorkspace(Req r) throws IOException {
        Data.Session s = sessionOfComponent(r.args.get(0));
        // hasWorkspace and downloadSave both take the latest save of any saveType.
        Save v = latestSave(r.login, s.componentId, problemOf(s, r.p("probId")).id, null);
        // saveType and metricString of the last save are extra: they let a client see what was last uploaded
        r.json(Req.ok("hasCode", v != null, "projectName", v == null ? null : v.projectName,
                "saveType", v == null ? "" : v.saveType,
                "metricString", v == null || v.metricString == null ? "" : v.metricString));
    }

    private void downloadSave(Req r) throws IOException {
        Data.Session s = sessionOfComponent(r.args.get(0));
        Save v = latestSave(r.login, s.componentId, problemOf(s, r.p("probId")).id, null);
        need(v, "No saved project for this problem");
        r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + v.projectName + ".zip\"");
        r.send(200, "application/zip", v.zip);
    }

    private void downloadTemplate(Req r) throws IOException {
        // With a null session, a problem of any session is accepted.
        Data.Problem p = problemOfFullId(null, r.p("problemId"));
        Path folder = need(data.templateFolder(p, r.p("selectedLang")),
                "No code template for " + p.name + " in " + r.p("selectedLang"));
        r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + folder.getFileName() + ".zip\"");
        r.send(200, "application/zip", Docs.zipFolder(folder));
    }

    private void guidelines(Req r) throws IOException {
        Data.Course c = course(r.args.get(0));
        List<String> lines = new ArrayList<>(List.of("Plug-in Guidelines: " + c.name,
                "Course " + c.id + " (" + c.courseUsage + "), issued by the learning-server stand-in.", "",
                "Sessions of this course:"));
        for (Data.Session s : c.sessions) {
            lines.add("- " + s.name + ": " + s.durationMinutes + " minutes" + (s.hasSecretCode() ? ", secret code needed" : "")
                    + (s.ipFiltering ? ", only from " + s.ipList : "") + ", " + s.problems.size() + " problems");
        }
        lines.addAll(List.of("", "1. Choose the session, then a problem and a language.",
                "2. Use Save Project often; save every project manually before Finish.",
                "3. Submit Project uploads the project for a check; Finish ends the attempt.",
                "4. Get Remaining Time shows the time left in the session."));
        // The guideline PDF is built from this course's session data by Docs.pdf rather than read
        // from a stored file.
        r.send(200, "application/pdf", Docs.pdf(lines));
    }
}
