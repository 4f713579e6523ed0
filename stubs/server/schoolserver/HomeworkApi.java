/*
 * Part of the school server's stand-in (see SchoolServer): homework, replies, image upload and download, remarks.
 */
package schoolserver;

class HomeworkApi {

    static void register(SchoolServer server) {
    }
}
