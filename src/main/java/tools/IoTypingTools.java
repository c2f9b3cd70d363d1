package tools;

/** Made once while the config is seeded; it holds nothing the seed reads. */
public class IoTypingTools {
}
