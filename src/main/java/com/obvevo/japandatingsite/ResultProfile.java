/*
 * Plain public-field holder for one profile row that ResultProfileAdapter shows.
 */
package com.obvevo.japandatingsite;

public class ResultProfile {
    public String Username;
    public String Bio;
    public String BirthDate;
    public String Photo;
    public String Place;
}
