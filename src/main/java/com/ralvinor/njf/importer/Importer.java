/*
 * Builds episodes.json from the audio files in a folder given as the first argument, filling in
 * details read from episodes.txt. Each line of episodes.txt becomes a NewEpisode. If the folder
 * holds fewer files than there are lines, only the last entry is downloaded before the files are
 * counted again. Each file name matching the pattern gives a title and episode number. The
 * matching episodes.txt entry adds its id, start and date, and the result is written
 * pretty-printed over episodes.json.
 */
package com.ralvinor.njf.importer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Importer {

    private static class NewEpisode {
        int timeStamp;
        double episode;
        String id;
        String date;

        /**
         * Expects "episode:id:start:date", for example "12.5:abc:95:x"; fields after the fourth
         * are dropped, and fewer than four fields throws.
         */
        NewEpisode(String raw) {
            String[] items = raw.split(":");
            episode = Double.parseDouble(items[0]);
            id = items[1];
            timeStamp = Integer.parseInt(items[2]);
            date = items[3];
        }
    }

    /**
     * Group 1 is greedy, so the title ends at the last underscore before "Ep. N"; "Show_a_b Ep.
     * 12.5.mp3" gives "Show_a" and "12.5".
     */
    private static final String reg = "(.*)_.*Ep. ([0-9]+(\\.[0-9]+)?)";

    private static File folder;

    public static void main(String[] args) throws IOException {

        // Expands "~" so a home-relative folder path can be passed.
        folder = new File(args[0].replace("~", System.getProperty("user.home")));
        JSONArray episodes = new JSONArray();
        File jsonFile = new File("episodes.json");
        if (!jsonFile.exists()) {
            jsonFile.createNewFile();
            Files.write(jsonFile.toPath(), "[]".getBytes());
        }
        List<NewEpisode> newEpisodes = new ArrayList<>();
        List<String> episodesRaw = Files.readAllLines(new File("episodes.txt").toPath());
        for (String line : episodesRaw) {
            newEpisodes.add(new NewEpisode(line));
        }

        Pattern pattern = Pattern.compile(reg);
        File[] files = folder.listFiles();
        assert files != null;
        // Compares counts only, so any extra non-episode file in the folder hides a missing
        // episode.
        if (files.length < newEpisodes.size()) {
            download("https://youtu.be/" + newEpisodes.get(newEpisodes.size() - 1).id);
            files = folder.listFiles();
            assert files != null;
        }
        System.out.println(files.length + " out of " + newEpisodes.size() + " episodes downloaded.");
        if (files.length < newEpisodes.size()) {
            System.out.println("Aborting.");
            System.exit(1);
        }
        for (File file : files) {
            Matcher matcher = pattern.matcher(file.getName());
            if (matcher.find()) {
                String title = matcher.group(1);
                double number = Double.parseDouble(matcher.group(2));
                JSONObject episode = new JSONObject();
                episode.put("title", title.trim());
                episode.put("episode", number);
                episode.put("src", file.getName());
                // Numbers are compared with exact double equality; if several lines share a
                // number, the last one's fields win.
                for (NewEpisode newEpisode : newEpisodes) {
                    if (newEpisode.episode == number) {
                        episode.put("id", newEpisode.id);
                        episode.put("start", newEpisode.timeStamp);
                        episode.put("date", newEpisode.date);
                    }
                }
                episodes.put(episode);
            }
        }

        // Re-parses the org.json text through Gson only to get indented output.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        JsonElement je = new JsonParser().parse(episodes.toString());
        String prettyJsonString = gson.toJson(je);

        Files.write(jsonFile.toPath(), prettyJsonString.getBytes());
    }

    /**
     * Runs youtube-dl in the folder to extract audio, sharing this console, and waits for it to
     * finish. Failures are printed, not thrown, so the recount in main decides whether to abort.
     */
    private static void download(String url) {
        try {
            ProcessBuilder pb = new ProcessBuilder("youtube-dl", "-x", "--audio-quality", "3", url);
            pb.directory(folder);
            pb.inheritIO();

            Process p = pb.start();
            System.out.println("Downloading new episode...");
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

}
