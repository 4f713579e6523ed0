/*
 * Holds one home grid tile: a name that chooses its icon and label, and a badge count.
 */
package calvivo.com.student.tabbar.home.model;

public class HomeItemCell {

    public int badge;
    public String name;

    public HomeItemCell(String name, int badge) {

        this.name = name;
        this.badge = badge;
    }
}
