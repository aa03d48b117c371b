package app.model;

/**
 * One row of the settings list; viewType 101 is a title row, 102 an option row.
 */
public class OptionItem {
    public int viewType;
    public int optionId;
    public String title;
    public String info;
    public boolean flag;
    public int iconRes;

    public OptionItem(int viewType, int optionId, String title, String info, boolean flag, int iconRes) {
        this.viewType = viewType;
        this.optionId = optionId;
        this.title = title;
        this.info = info;
        this.flag = flag;
        this.iconRes = iconRes;
    }
}
