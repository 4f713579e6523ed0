/*
 * Defines the callback that HomeSchoolDialog invokes after a row is tapped.
 */
package calvivo.com.student.tabbar.home.controller;

public interface HomeSchoolCallBack {

    void onHomeSchoolClickItem(HomeSchoolDialog mHomeSchoolDialog, int position);
}
