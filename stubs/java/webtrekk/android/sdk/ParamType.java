// Stand-in for the Webtrekk SDK's ParamType (not served by any registry): request parameter names.
package webtrekk.android.sdk;

public enum ParamType {
    /** Content group; the group's number follows the name, e.g. "cg1". */
    PAGE_CATEGORY("cg");

    private final String value;

    ParamType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
