/*
 * Plain JUnit checks of TeamBuilder and Team that need no Robolectric. The helpers write a team as
 * a string with one character per player, so "AC" is A and C. A Team compares equal to the list of
 * its players.
 */
package com.evvotor.hat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvotor.hat.TeamBuilder.TeamMode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TeamBuilderTest {

  @Test
  public void eachModeNeedsItsOwnPlayerCount() {
    assertFalse(TeamBuilder.canBuildTeams(TeamMode.PAIRS, players()));
    assertFalse(TeamBuilder.canBuildTeams(TeamMode.PAIRS, players("A", "B", "C")));
    assertTrue(TeamBuilder.canBuildTeams(TeamMode.PAIRS, players("A", "B", "C", "D")));
    for (TeamMode mode : Arrays.asList(TeamMode.ROUND, TeamMode.EVERYONE)) {
      assertFalse(TeamBuilder.canBuildTeams(mode, players("A")));
      assertTrue(TeamBuilder.canBuildTeams(mode, players("A", "B", "C")));
    }
    assertEquals(TeamMode.EVERYONE, TeamMode.fromString("everyone"));
    // fromString takes lower-case names and maps "russian" to PAIRS.
    assertEquals(TeamMode.PAIRS, TeamMode.fromString("russian"));
  }

  @Test
  public void eachModeBuildsItsTeams() {
    // PAIRS joins player i with player i + n/2, so A, B, C, D give AC and BD. ROUND pairs each
    // player with the next, wrapping C back to A. Two players in PAIRS give both orders, and three
    // give no teams.
    assertEquals(teams("AC", "BD"), TeamBuilder.buildTeams(TeamMode.PAIRS, players("A", "B", "C", "D"), true));
    assertEquals(teams("AB", "BC", "CA"), TeamBuilder.buildTeams(TeamMode.ROUND, players("A", "B", "C"), true));
    assertEquals(teams("A", "B", "C"), TeamBuilder.buildTeams(TeamMode.EVERYONE, players("A", "B", "C"), true));
    assertEquals(teams("AB", "BA"), TeamBuilder.buildTeams(TeamMode.PAIRS, players("A", "B"), true));
    assertTrue(TeamBuilder.buildTeams(TeamMode.PAIRS, players("A", "B", "C"), true).isEmpty());
  }

  @Test
  public void reverseKeepsPartnersWithTwoTeamsAndTurnsThemWithMore() {
    assertEquals(teams("BA", "AB"), TeamBuilder.reverseTeamOrder(teams("AB", "BA")));
    // Both the list and each team are reversed, so AB, BC, CA becomes AC, CB, BA. With two
    // mirrored teams the result only swaps them.
    assertEquals(teams("AC", "CB", "BA"), TeamBuilder.reverseTeamOrder(teams("AB", "BC", "CA")));
  }

  @Test
  public void scoreCountsGuessesLessDiscardsAndSortsHighestFirst() {
    Team low = new Team(players("A"));
    low.discard("x");
    Team high = new Team(players("B"));
    high.guess(Arrays.asList("x", "y", "z"));
    high.discard(Arrays.asList("w"));
    assertEquals(-10, low.getScore());
    // Each guess is worth 10 and each discard costs 10: 3 × 10 − 1 × 10 = 20, and one discard
    // alone gives −10.
    assertEquals(20, high.getScore());
    List<Team> teams = new ArrayList<>(Arrays.asList(low, high));
    Collections.sort(teams);
    assertEquals(Arrays.asList(high, low), teams);
    high.reset();
    assertEquals(0, high.getScore());
    assertEquals(players("B"), high);
  }

  private static ArrayList<String> players(String... names) {
    return new ArrayList<>(Arrays.asList(names));
  }

  private static List<Team> teams(String... members) {
    List<Team> teams = new ArrayList<>();
    // split("") yields one string per character, so "AB" becomes the players A and B.
    for (String m : members) teams.add(new Team(Arrays.asList(m.split(""))));
    return teams;
  }
}
