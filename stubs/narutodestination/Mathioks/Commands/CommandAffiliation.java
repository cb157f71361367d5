// Stand-in for the NarutoDestination mod (host, not served by any registry): the command that
// sets affiliations; only its list of affiliation names is kept.
package narutodestination.Mathioks.Commands;

public class CommandAffiliation {
    private String[] affiliations = {"None", "Konoha", "Suna", "Kiri", "Kumo", "Iwa", "Akatsuki"};
}
