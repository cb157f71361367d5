// Stand-in for Minecraft Forge 1.7.10 (host, not served by any registry): a config file of
// categories holding typed keys, each with its comment. A key that is missing is added with its
// default, which marks the file changed; numbers read are held to their range. The file is plain
// text an admin can edit:
//   # comment
//   category {
//       # comment
//       I:key=1
//       S:list <
//           first line
//        >
//   }
package net.minecraftforge.common.config;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Configuration {
    private static final Pattern PROPERTY = Pattern.compile("([A-Z]):([^=<]+?)\\s*(?:=(.*)|<)");

    private final File file;
    private final Map<String, Map<String, Property>> categories = new LinkedHashMap<String, Map<String, Property>>();
    private final Map<String, String> categoryComments = new LinkedHashMap<String, String>();
    private boolean changed;

    private static class Property {
        char type;
        String value;
        String[] list;
        String comment;
    }

    public Configuration(File file) {
        this.file = file;
        load();
    }

    /** Reads the file afresh; a missing file leaves the configuration empty. */
    public void load() {
        categories.clear();
        changed = false;
        // A missing file is left missing here, whereas Forge's load creates the parent folders and
        // an empty file before reading.
        if (!file.exists()) {
            return;
        }
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            Map<String, Property> category = null;
            StringBuilder comment = new StringBuilder();
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                Matcher property = PROPERTY.matcher(line);
                // Comment lines are gathered and attached to the next category or key, whereas
                // Forge skips them when loading. So a category comment read from the file survives
                // the next save even if the code never sets one.
                if (line.startsWith("#")) {
                    comment.append(comment.length() > 0 ? "\n" : "").append(line.substring(1).trim());
                    continue;
                } else if (line.endsWith("{")) {
                    String name = line.substring(0, line.length() - 1).trim();
                    category = category(name);
                    if (comment.length() > 0 && !categoryComments.containsKey(name)) {
                        categoryComments.put(name, comment.toString());
                    }
                } else if (line.equals("}")) {
                    // Any closing brace leaves categories altogether, so a category opened inside
                    // another becomes a separate top-level category under its own name. Forge
                    // nests it instead as a child of the enclosing category.
                    category = null;
                } else if (category != null && property.matches()) {
                    Property prop = new Property();
                    prop.type = property.group(1).charAt(0);
                    prop.comment = comment.length() > 0 ? comment.toString() : null;
                    if (property.group(3) != null) {
                        prop.value = property.group(3);
                    } else {
                        List<String> values = new ArrayList<String>();
                        while (++i < lines.size() && !lines.get(i).trim().equals(">")) {
                            values.add(lines.get(i).trim());
                        }
                        prop.list = values.toArray(new String[0]);
                    }
                    category.put(property.group(2), prop);
                }
                comment.setLength(0);
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not read " + file, e);
        }
    }

    public boolean hasChanged() {
        return changed;
    }

    public void save() {
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (PrintWriter writer = new PrintWriter(file, "UTF-8")) {
            writer.println("# Configuration file");
            for (Map.Entry<String, Map<String, Property>> category : categories.entrySet()) {
                writer.println();
                writeComment(writer, "", categoryComments.get(category.getKey()));
                writer.println(category.getKey() + " {");
                for (Map.Entry<String, Property> entry : category.getValue().entrySet()) {
                    Property prop = entry.getValue();
                    writeComment(writer, "    ", prop.comment);
                    if (prop.list == null) {
                        writer.println("    " + prop.type + ":" + entry.getKey() + "=" + prop.value);
                    } else {
                        writer.println("    " + prop.type + ":" + entry.getKey() + " <");
                        for (String value : prop.list) {
                            writer.println("        " + value);
                        }
                        writer.println("     >");
                    }
                }
                writer.println("}");
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not write " + file, e);
        }
        changed = false;
    }

    public void setCategoryComment(String category, String comment) {
        category(category);
        categoryComments.put(category, comment);
    }

    public int getInt(String name, String category, int defaultValue, int minValue, int maxValue, String comment) {
        Property prop = get(name, category, 'I', String.valueOf(defaultValue), null,
                comment + " [range: " + minValue + " ~ " + maxValue + ", default: " + defaultValue + "]");
        try {
            return Math.max(minValue, Math.min(maxValue, Integer.parseInt(prop.value.trim())));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public float getFloat(String name, String category, float defaultValue, float minValue, float maxValue, String comment) {
        Property prop = get(name, category, 'D', String.valueOf(defaultValue), null,
                comment + " [range: " + minValue + " ~ " + maxValue + ", default: " + defaultValue + "]");
        try {
            return Math.max(minValue, Math.min(maxValue, Float.parseFloat(prop.value.trim())));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String name, String category, boolean defaultValue, String comment) {
        Property prop = get(name, category, 'B', String.valueOf(defaultValue), null, comment + " [default: " + defaultValue + "]");
        String value = prop.value.trim();
        return value.equalsIgnoreCase("true") || (!value.equalsIgnoreCase("false") && defaultValue);
    }

    public String getString(String name, String category, String defaultValue, String comment) {
        return get(name, category, 'S', defaultValue, null, comment + " [default: " + defaultValue + "]").value;
    }

    public String[] getStringList(String name, String category, String[] defaultValues, String comment) {
        return get(name, category, 'S', null, defaultValues, comment).list;
    }

    private static void writeComment(PrintWriter writer, String indent, String comment) {
        if (comment != null) {
            for (String line : comment.split("\n")) {
                writer.println(indent + "# " + line);
            }
        }
    }

    private Map<String, Property> category(String name) {
        Map<String, Property> category = categories.get(name);
        if (category == null) {
            category = new LinkedHashMap<String, Property>();
            categories.put(name, category);
        }
        return category;
    }

    /** The key's property, added with the default when missing or of the other shape. */
    private Property get(String name, String category, char type, String defaultValue, String[] defaultList, String comment) {
        Map<String, Property> props = category(category);
        Property prop = props.get(name);
        if (prop == null || (prop.list == null) != (defaultList == null)) {
            prop = new Property();
            prop.type = type;
            prop.value = defaultValue;
            prop.list = defaultList == null ? null : defaultList.clone();
            props.put(name, prop);
            changed = true;
        }
        prop.comment = comment;
        return prop;
    }
}
