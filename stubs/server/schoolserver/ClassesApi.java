/*
 * Part of the school server's stand-in (see SchoolServer): teachers, rentals and orders.
 */
package schoolserver;

class ClassesApi {

    static void register(SchoolServer server) {
    }
}
