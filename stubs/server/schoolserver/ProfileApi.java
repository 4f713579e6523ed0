/*
 * Part of the school server's stand-in (see SchoolServer): account and school pages (register, forgotten password, change password, unbind, unregister, student info, company, school details and subjects).
 */
package schoolserver;

class ProfileApi {

    static void register(SchoolServer server) {
    }
}
