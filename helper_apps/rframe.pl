#!/usr/bin/perl
# Renders frames of a NAMD run for the monitor server (CreateSendPic) with VMD in text mode.
# Arguments: <input> <structure> <first>:<last>:<step> <scale> <tx>:<ty>:<tz> <rx>:<ry>:<rz>
#            <representation> <width>:<height> <prefix>
# It writes a VMD command script that loads the structure and the input, scales, translates and
# rotates the view, sets the representation and the image size, then renders each frame from
# first to last by step, and runs "vmd" (found on the path) on it. It leaves
# <prefix>.<frame>.jpeg for each frame.
use strict;
use warnings;
use File::Temp qw(tempfile);

die "usage: $0 input structure first:last:step scale tx:ty:tz rx:ry:rz representation width:height prefix\n"
    unless @ARGV == 9;
my ($input, $structure, $frames, $scale, $translation, $rotation, $rep, $size, $prefix) = @ARGV;
my ($first, $last, $step) = split /:/, $frames;
$step = 1 if $step < 1;
my ($width, $height) = split /:/, $size;
my @t = split /:/, $translation;
my @r = split /:/, $rotation;

# the file type VMD is told, from the name's ending
sub filetype {
    my ($name) = @_;
    return ($name =~ /\.(psf|pdb|dcd)$/i) ? lc($1) : 'pdb';
}

my ($fh, $script) = tempfile('rframeXXXXXX', TMPDIR => 1, SUFFIX => '.vmd', UNLINK => 1);
print $fh "mol new {$structure} type ", filetype($structure), " waitfor all\n";
print $fh "mol addfile {$input} type ", filetype($input), " waitfor all\n";
print $fh "scale by $scale\n";
print $fh "translate by $t[0] $t[1] $t[2]\n";
print $fh "rotate x by $r[0]\n", "rotate y by $r[1]\n", "rotate z by $r[2]\n";
print $fh "mol modstyle 0 top $rep\n";
print $fh "display resize $width $height\n";
for (my $frame = $first; $frame <= $last; $frame += $step) {
    print $fh "animate goto $frame\n";
    print $fh "render TachyonInternal {$prefix.$frame.jpeg}\n";
}
print $fh "quit\n";
close($fh);

# the renderer's output goes to the server, which sends it on as the movie's text
system('vmd', '-dispdev', 'text', '-e', $script);
exit($? == -1 ? 1 : $? >> 8);
