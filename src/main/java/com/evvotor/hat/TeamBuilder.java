/*
 * Splits a list of player names into teams for one of three modes and can reverse the order of
 * teams already built. buildTeams first checks the player count with canBuildTeams, then picks a
 * builder; an invalid count gives an empty list. Unless keepOrder is set, each builder shuffles
 * the caller's list in place before grouping, so the caller sees the new order afterwards.
 */
package com.evvotor.hat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TeamBuilder {

    public static enum TeamMode {
        PAIRS, ROUND, EVERYONE;

        /**
         * Case is ignored, so "round" gives ROUND, and any other text falls back to PAIRS; a null
         * mode throws on toUpperCase.
         */
        public static TeamMode fromString(String mode) {
            switch (mode.toUpperCase(Locale.ENGLISH)) {
                case "PAIRS":
                    return PAIRS;
                case "ROUND":
                    return ROUND;
                case "EVERYONE":
                    return EVERYONE;
            }
            return PAIRS;
        }
    }

    /**
     * PAIRS needs a positive even count, so 0, 1 or 3 players are refused; the other modes need at
     * least two players.
     */
    static boolean canBuildTeams(TeamMode teamMode, Collection<? extends String> players) {
        boolean can;
        switch (teamMode) {
            case PAIRS:
                can = (players.size() % 2 == 0) && (players.size() > 0);
                break;
            case ROUND:
                can = players.size() > 1;
                break;
            case EVERYONE:
                can = players.size() > 1;
                break;
            default:
                can = false;
        }
        return can;
    }

    static ArrayList<Team> buildTeams(TeamMode teamMode, List<String> players, boolean keepOrder) {
        ArrayList<Team> teams;
        if (!canBuildTeams(teamMode, players)) {
            teams = new ArrayList<Team>();
        } else if (players.size() == 2) {
            teams = buildRound(players, keepOrder);
        } else {
            switch (teamMode) {
                case PAIRS:
                    teams = buildPairs(players, keepOrder);
                    break;
                case ROUND:
                    teams = buildRound(players, keepOrder);
                    break;
                case EVERYONE:
                    teams = buildEveryone(players, keepOrder);
                    break;
                default:
                    teams = new ArrayList<Team>();
            }
        }
        return teams;
    }

    /**
     * Each player becomes a one-member team.
     */
    private static ArrayList<Team> buildEveryone(List<String> players, boolean keepOrder) {
        if (!keepOrder) Collections.shuffle(players);
        ArrayList<Team> teams = new ArrayList<Team>();
        Team team;
        for (String player : players) {
            team = new Team();
            team.add(player);
            teams.add(team);
        }
        return teams;
    }

    // Each player teams up with the next one, the last wrapping around to the first
    private static ArrayList<Team> buildRound(List<String> players, boolean keepOrder) {
        ArrayList<Team> teams = new ArrayList<Team>();
        if (!keepOrder) Collections.shuffle(players);
        Team team;
        int size = players.size();
        for (int i = 0; i < size; i++) {
            team = new Team();
            team.add(players.get(i));
            team.add(players.get((i + 1) % size));
            teams.add(team);
        }
        return teams;
    }

    // Player i of the first half is paired with player i of the second half
    private static ArrayList<Team> buildPairs(List<String> players, boolean keepOrder) {
        ArrayList<Team> teams = new ArrayList<Team>();
        if (!keepOrder) Collections.shuffle(players);
        Team team;
        // With A,B,C,D the half size is 2, giving (A,C) and (B,D); an even count is required so no
        // player is left out.
        int size = players.size() / 2;
        for (int i = 0; i < size; i++) {
            team = new Team();
            team.add(players.get(i));
            team.add(players.get(i + size));
            teams.add(team);
        }
        return teams;
    }

    /**
     * The copy is shallow, so the same Team objects are shared with the input list.
     */
    static ArrayList<Team> reverseTeamOrder(List<Team> teams) {
        ArrayList<Team> newTeams = new ArrayList<Team>(teams);
        Collections.reverse(newTeams);
        // With more than two teams the members of every shared Team are also reversed in place,
        // which changes the input list's teams too; with two teams only their order swaps, e.g.
        // [A,B],[B,A] becomes [B,A],[A,B].
        if (teams.size()>2) {
            for (Team team : newTeams) {
                Collections.reverse(team);
            }
        }
        return newTeams;
    }
}
