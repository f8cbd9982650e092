/*
 * Plays one video, given as a Uri argument, in a StyledPlayerView, with a progress bar shown while
 * the player buffers. onCreateView finds the views, and onActivityCreated builds an ExoPlayer on a
 * progressive media source, attaches the listener and starts playback. onPause stops playback and
 * onDestroy releases the player. The listener ties player state to the progress bar's visibility.
 */
package app.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.applock.bloquearaplicaciones.R;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

/**
 * Video player.
 * <p>This fragment uses a {@link StyledPlayerView} to play video.</p>
 */
public class VideoPlayerFragment extends AppFragment
{

    private static final String CLASS_NAME = VideoPlayerFragment.class.getName();

    /**
     * The bundle argument for the instance of {@link Uri} represents the video URI.
     * <p>Required.</p>
     */
    public static final String EXTRA_VIDEO_URI = CLASS_NAME + ".VIDEO_URI";


    private StyledPlayerView playerView;
    private ExoPlayer player;
    private View progressBar;

    /**
     * Only playback state changes have an effect; the other callbacks are empty.
     */
    private final Player.Listener eventListener = new Player.Listener()
    {
        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onTracksChanged(Tracks tracks) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // The bar is visible only while buffering. Idle, ready and ended states hide it.
            switch (playbackState) {
                case ExoPlayer.STATE_BUFFERING:
                    progressBar.setVisibility(View.VISIBLE);
                    break;

                default:
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {

        }

        @Override
        public void onPlayerError(PlaybackException playbackException) {

        }
    };

    @Override
    public void onDestroy() {
        // Releasing frees the player's resources. Errors are logged so super.onDestroy still runs.
        try {
            if (player != null)
                player.release();
        } catch (Throwable t) {
            Log.e("AB_AAE20A3D_9", t.getMessage(), t);
        }

        super.onDestroy();
    }

    /**
     * stop() halts playback when the fragment leaves the foreground. Errors are logged so
     * super.onPause still runs.
     */
    @Override
    public void onPause() {
        try {
            // Skipped when no player was built.
            if (player != null)
                player.stop();
        } catch (Throwable t) {
            Log.e("AB_AAE20A3D_9", t.getMessage(), t);
        }

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.fragment__private_media_player, container, false);
        playerView = bratania.android.fad7.utils.Views.findView(result, R.id.simple_exo_player);
        progressBar = bratania.android.fad7.utils.Views.findView(result, R.id.progress_bar);
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The player is built on a fresh creation and again on a restore from saved state, since
        // the previous instance released its player when it was destroyed.
        if (player == null) {
            // Builds the data source with a user agent derived from the app name.
            final DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(),
                    getString(R.string.app_name)));
            // The video URI argument is required. A progressive source with the default extractors
            // reads the single media file.
            final MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory())
                    .createMediaSource(MediaItem.fromUri((Uri) getArguments().getParcelable(EXTRA_VIDEO_URI)));

            player = new ExoPlayer.Builder(getContext()).setTrackSelector(new DefaultTrackSelector(getContext())).setLoadControl(new DefaultLoadControl()).build();
            //Setup event listener
            player.addListener(eventListener);
            // Playback starts on its own once preparation finishes.
            player.setPlayWhenReady(true /* playWhenReady */);
            //Setup and play
            player.setMediaSource(mediaSource);
            player.prepare();
            // Attaching the player to the view shows its output and playback controls.
            playerView.setPlayer(player);

        }
    }

}
