package com.veldalin.database;

import com.veldalin.global.model.User;

/**
 * Local copy of another user's profile, keyed by user_id. It is the same record as User, also as
 * read from the API.
 */
public class UserDB extends User {

    public UserDB() {
    }
}
