/*
 * Part of the school server's stand-in (see SchoolServer): leave requests and attendance.
 */
package schoolserver;

class LeaveApi {

    static void register(SchoolServer server) {
    }
}
