package database;

import org.json.JSONObject;

// A node of the settings tree: a value of the JSON document, or none.
public class SettingsNode {
   private final Object value;

   public SettingsNode(Object value) {
      this.value = value;
   }

   // The named child; a node with no value when it is absent.
   public SettingsNode child(String name) {
      return new SettingsNode(value instanceof JSONObject ? ((JSONObject) value).opt(name) : null);
   }

   public boolean isValid() {
      return value != null && value != JSONObject.NULL;
   }

   // The value when it is of the given type, else null.
   public <T> T as(Class<T> type) {
      return type.isInstance(value) ? type.cast(value) : null;
   }
}
