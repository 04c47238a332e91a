package com.solnolio.blerelay.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A group a new account can join, as one element of the server's "groups" array.
 */
public class Group implements Serializable
{
    private final int id;
    private final String name;

    public Group(JSONObject json) throws JSONException
    {
        id = json.getInt("id");
        name = json.getString("name");
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
}
