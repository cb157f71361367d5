/*
 * Outcomes of vote, candidacy, petition and admin operations, each holding a chat message
 * template, with SUCCESS alone holding none. A constant is tested with isSuccess or isError and
 * turned into text by format or getColoredMessage, which fill the template through String.format.
 * The arguments must therefore match each template's placeholders in count, order and type: %s
 * takes any object, %d takes integers.
 */
package torbelio.data;

import net.minecraft.util.EnumChatFormatting;

/**
 * Centralized error messages for vote operations.
 */
public enum VoteError {

    // === General ===
    SUCCESS(null),
    /**
     * The single %s is filled by the first argument given to format or getColoredMessage.
     */
    NO_ACTIVE_ELECTION("There is no active election for %s."),
    ELECTION_ALREADY_ACTIVE("An election is already active for %s."),

    // === Voting ===
    ALREADY_VOTED_SAME("You have already voted for this candidate."),
    VOTE_CHANGE_COOLDOWN("Please wait %s before changing your vote."),
    INVALID_CANDIDATE("That player is not a candidate in this election."),
    CANNOT_VOTE_RANK("Your rank (%s) is not allowed to vote in this election."),
    /**
     * Both %d placeholders need integer arguments, the required level first and the player's level
     * second; for example format(10, 4) gives "You need level 10 to vote (your level: 4).", while
     * passing a String throws IllegalFormatConversionException.
     */
    CANNOT_VOTE_LEVEL("You need level %d to vote (your level: %d)."),
    CANNOT_VOTE_BANNED("You are banned from participating in elections."),

    // === Running/Candidates ===
    ALREADY_CANDIDATE("You are already a candidate in this election."),
    CANDIDATE_COOLDOWN("Please wait %s before rejoining as a candidate."),
    CANNOT_RUN_RANK("Your rank (%s) is not allowed to run as candidate."),
    CANNOT_RUN_LEVEL("You need level %d to run as candidate (your level: %d)."),
    CANNOT_RUN_BANNED("You are banned from running in elections."),
    CANNOT_RUN_SELF_NOM_DISABLED("Self-nomination is disabled."),
    NOT_A_CANDIDATE("That player is not a candidate."),

    // === Admin ===
    VOTE_START_FAILED("Failed to start the election."),
    VOTE_END_FAILED("Failed to end the election."),
    VOTE_CANCEL_FAILED("Failed to cancel the election."),
    PLAYER_NOT_FOUND("Player not found."),
    PLAYER_ALREADY_BANNED("Player is already banned."),
    PLAYER_NOT_BANNED("Player is not banned."),
    SCHEDULE_CONFLICT("An election is already scheduled for %s."),
    INVALID_SCHEDULE_TIME("Invalid schedule time. Must be in the future."),
    RUNOFF_ALREADY_ACTIVE("A runoff election is already in progress."),

    // === Petitions/Revolutions ===
    REVOLUTIONS_DISABLED("The revolution system is disabled on this server."),
    PETITION_ALREADY_ACTIVE("A petition is already active for %s."),
    NO_ACTIVE_PETITION("There is no active petition for %s."),
    ALREADY_SIGNED_PETITION("You have already signed this petition."),
    NOT_SIGNED_PETITION("You have not signed this petition."),
    CANNOT_UNSIGN_STARTER("The petition starter cannot withdraw their signature."),
    REVOLUTION_COOLDOWN("A new petition cannot be started yet. Please wait %s."),
    STARTER_COOLDOWN("You recently started a petition. Please wait %s before starting another."),

    // === Permission ===
    NO_PERMISSION("You don't have permission to do this."),
    WRONG_AFFILIATION("You are not a member of %s."),

    // === Misc ===
    UNKNOWN_ERROR("An unknown error occurred.");

    /**
     * Null only for SUCCESS, which is why both formatting methods check it before use.
     */
    private final String message;

    VoteError(String message) {
        this.message = message;
    }

    /**
     * Get the raw error message (may contain format placeholders).
     */
    public String getMessage() {
        return message;
    }

    /**
     * Format the error message with arguments.
     */
    public String format(Object... args) {
        // SUCCESS has no text, so this returns null instead of a message, and a result printed
        // without checking would show as "null".
        if (message == null) {
            return null;
        }
        // Too few arguments for the placeholders throw MissingFormatArgumentException; extra
        // arguments are ignored.
        return String.format(message, args);
    }

    /**
     * Get a colored formatted message for chat.
     */
    public String getColoredMessage(Object... args) {
        if (message == null) {
            return null;
        }
        // A red tag followed by a grey body; for example PLAYER_NOT_FOUND gives red "[KageVote] "
        // then grey "Player not found.".
        return EnumChatFormatting.RED + "[KageVote] " +
               EnumChatFormatting.GRAY + format(args);
    }

    /**
     * Check if this represents success (no error).
     */
    public boolean isSuccess() {
        return this == SUCCESS;
    }

    /**
     * Check if this represents an error.
     */
    public boolean isError() {
        // Every constant other than SUCCESS counts as an error, UNKNOWN_ERROR included.
        return this != SUCCESS;
    }
}
