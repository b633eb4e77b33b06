/*
 * Stand-in for the learning server (not the real server).
 * The data the stand-in serves, read from data/data.json with Gson (field names as in the file).
 */
package com.ralsaro.ebox.stub;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

/**
 * Holds every user, course, session and problem in memory, read once from data.json. Lookups scan
 * the lists and give null for unknown ids, and load fails when a session names a problem that is
 * not listed.
 */
final class Data {

    static final class User {
        long id;
        String username, password, token, name, remainingTimeAlertMsg;
        long notifyRemainingTimeInterval, remainingTimeRefreshInterval, pluginAutosaveInterval;
    }

    static final class Course {
        int id;
        String name, courseUsage;
        List<Session> sessions = new ArrayList<>();
    }

    static final class Session {
        int id, componentId, durationMinutes;
        String name, secretCode, ipList;
        List<Integer> problems = new ArrayList<>();
        boolean ipFiltering, showResults, showSubmitButton, showFinishButton, showRemainingTime;
        transient Course course;

        long durationMillis() { return durationMinutes * 60_000L; }
        boolean hasSecretCode() { return secretCode != null && !secretCode.isEmpty(); }
    }

    static final class CaCheck {
        String id, name;
        int maxLineLength;
    }

    static final class Problem {
        int id;
        String name, statementHtml;
        List<String> langList = new ArrayList<>();
        List<Boolean> codeTemplateList = new ArrayList<>();
        Map<String, String> templates = Map.of();
        List<String> expectedFiles = new ArrayList<>();
        List<CaCheck> caCheckList = new ArrayList<>();
        boolean showValidate;
    }

    List<User> users = new ArrayList<>();
    List<Course> courses = new ArrayList<>();
    List<Problem> problems = new ArrayList<>();
    transient Path templatesDir;

    static Data load(Path dataDir) throws IOException {
        Data d;
        try (Reader r = Files.newBufferedReader(dataDir.resolve("data.json"), StandardCharsets.UTF_8)) {
            d = new Gson().fromJson(r, Data.class);
        }
        d.templatesDir = dataDir.resolve("templates");
        for (Course c : d.courses) {
            for (Session s : c.sessions) {
                s.course = c;
                for (int pid : s.problems) {
                    if (d.problem(pid) == null) throw new IOException("session " + s.id + " names unknown problem " + pid);
                }
            }
        }
        for (Problem p : d.problems) {
            for (int i = 0; i < p.langList.size(); i++) {
                String lang = p.langList.get(i);
                boolean advertised = i < p.codeTemplateList.size() && Boolean.TRUE.equals(p.codeTemplateList.get(i));
                Path folder = d.templateFolder(p, lang);
                // A template folder that disagrees with codeTemplateList only prints a warning,
                // and loading goes on.
                if (advertised != (folder != null)) {
                    System.out.println("warning: problem " + p.id + " " + lang + ": codeTemplateList says " + advertised
                            + " but a template folder is " + (folder != null ? "present" : "missing"));
                }
            }
        }
        return d;
    }

    User userByName(String username) { return users.stream().filter(u -> u.username.equals(username)).findFirst().orElse(null); }

    Course course(long id) { return courses.stream().filter(c -> c.id == id).findFirst().orElse(null); }

    Session session(long id) {
        for (Course c : courses) for (Session s : c.sessions) if (s.id == id) return s;
        return null;
    }

    Session sessionByComponent(long componentId) {
        for (Course c : courses) for (Session s : c.sessions) if (s.componentId == componentId) return s;
        return null;
    }

    Problem problem(long id) { return problems.stream().filter(p -> p.id == id).findFirst().orElse(null); }

    /** The template folder for a problem and language, or null when there is none on disk. */
    Path templateFolder(Problem p, String lang) {
        String folder = p.templates == null || lang == null ? null : p.templates.get(lang);
        if (folder == null || folder.contains("..") || folder.contains("/")) return null;
        Path dir = templatesDir.resolve(folder);
        return Files.isDirectory(dir) ? dir : null;
    }
}
