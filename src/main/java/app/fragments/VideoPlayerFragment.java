package app.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.applock.bloquearaplicaciones.R;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

/**
 * Video player.
 * <p>This fragment uses a {@link SimpleExoPlayerView} to play video.</p>
 */
public class VideoPlayerFragment extends AppFragment
{

    private static final String CLASS_NAME = VideoPlayerFragment.class.getName();

    /**
     * The bundle argument for the instance of {@link Uri} represents the video URI.
     * <p>Required.</p>
     */
    public static final String EXTRA_VIDEO_URI = CLASS_NAME + ".VIDEO_URI";


    private SimpleExoPlayerView playerView;
    private SimpleExoPlayer player;
    private View progressBar;

    private final ExoPlayer.EventListener eventListener = new ExoPlayer.EventListener()
    {
        @Override
        public void onPositionDiscontinuity() {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean b) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Only buffering shows the progress bar; every other state (idle, ready, ended) hides
            // it, so it never stays visible after playback stops.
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
        public void onTimelineChanged(Timeline timeline, Object manifest) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException playbackException) {

        }
    };

    @Override
    public void A() {
        // Player teardown errors are logged and swallowed so the superclass call below still runs.
        try {
            if (player != null)
                player.d();
        } catch (Throwable t) {
            Log.e("AB_AAE20A3D_9", t.getMessage(), t);
        }

        // The superclass call comes last so the player is handled before the fragment finishes
        // this lifecycle step.
        super.A();
    }

    @Override
    public void z() {
        try {
            // Skipped when no player was built, for example when the fragment was restored from
            // saved state.
            if (player != null)
                player.c();
        } catch (Throwable t) {
            Log.e("AB_AAE20A3D_9", t.getMessage(), t);
        }

        super.z();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.fragment__private_media_player, container, false);
        playerView = bratania.android.fad7.b.b.a(result, R.id.simple_exo_player);
        progressBar = bratania.android.fad7.b.b.a(result, R.id.progress_bar);
        return result;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);

        // On a restore from saved state no new player is built, so playback starts only on a fresh
        // creation.
        if (savedInstanceState != null)
            return;

        if (player == null) {
            // The user agent is derived from the app name string.
            final DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(m(), Util.a(m(),
                    a(R.string.app_name)));
            // EXTRA_VIDEO_URI is required; the cast assumes the argument holds a Uri.
            final MediaSource mediaSource = new ExtractorMediaSource((Uri) k().getParcelable(EXTRA_VIDEO_URI),
                    dataSourceFactory, new DefaultExtractorsFactory(), null, null);

            player = ExoPlayerFactory.a(m(), new DefaultTrackSelector(), new DefaultLoadControl());
            //Setup event listener
            player.a(eventListener);
            player.a(true /* playWhenReady */);
            //Setup and play
            player.a(mediaSource);
            playerView.setPlayer(player);

        }
    }

}
